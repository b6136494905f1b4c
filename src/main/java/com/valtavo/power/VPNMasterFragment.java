/*
 * Lets the user pick a server region and connect or disconnect through the host activity, which
 * must implement ConnectionInterface. On activity creation it loads the server list, fills the
 * region adapter, restores the region saved under "vpnmasregion", and wires the connect button,
 * which may first ask for a rewarded video ad or a subscription depending on remote config.
 * Connecting requests the chosen server's config, decrypts it and hands it to the host's startVPN.
 * The host then reports progress through setConnecting, setConnected and setDisconnected, which
 * redraw the button. A pending flag carries a premium credit deduction from the connect tap until
 * the connection is reported.
 */
package com.valtavo.power;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import at.markushi.ui.CircleButton;

import com.bumptech.glide.Glide;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.powervpn.R;
import com.valtavo.power.rewardedads.RewardedAdsManager;
import com.valtavo.power.vpnmaster.Api;
import com.valtavo.power.vpnmaster.VPNMasterRegionAdapter;
import com.valtavo.power.vpnmaster.VPNMasterServer;

import de.blinkt.openvpn.activities.DisconnectVPN;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VPNMasterFragment extends VPNFragment {

    @Override
    public String getProtocolName() {
        return "vpnmaster";
    }

    private ConnectionInterface mListener;
    private VPNMasterRegionAdapter regionAdapter;
    /**
     * One sheet instance is reused for every region pick; isAddedAlready and isAdded keep it from
     * being shown twice.
     */
    CountrySelectBottomSheet bottomSheetFragment = new CountrySelectBottomSheet();


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails at attach time, so every later use of mListener can assume the host implements the
        // interface.
        if (context instanceof ConnectionInterface) {
            mListener = (ConnectionInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ConnectionInterface");
        }
    }

    CircleButton button;
    ProgressBar connectingProgress;
    TextView txt;
    TextView regionText;
    ScrollView scrollView;
    ImageView regionSpinnerImage;
    LinearLayout regionSelector;

    Dialog dialog;

    PremiumCardPromoHelper promoHelper;
    RewardedAdsManager rewardedAdsManager;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        rewardedAdsManager = new RewardedAdsManager(getActivity(), App.VIDEO_REWARDED_MASTER, RewardedAdsManager.REWARD_TYPE_CONNECTION);


        api = new Api(getContext());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When connected, a tap disconnects: through MainActivity's dialog if the remote
                // value "ad_on_disconnect" is "yes", otherwise by starting DisconnectVPN.
                if (mListener.isGateConnected()) {


                    if (FirebaseRemoteConfig.getInstance().getString("ad_on_disconnect").equals("yes")) {
                        ((MainActivity) getActivity()).showDisconnectDialog();
                    } else {
                        startActivity(new Intent(getActivity(), DisconnectVPN.class));
                    }


                } else {

                    // The ad-or-pro dialog appears only when the user is not subscribed, holds no
                    // premium connection credit and the remote flag "proto_2_premium_needed" is
                    // "yes"; any other combination connects at once.
                    if (!App.isSubscribed() && !rewardedAdsManager.hasPremiumConnection() && FirebaseRemoteConfig.getInstance().getString("proto_2_premium_needed").equals("yes")) {
                        dialog = new AlertDialog.Builder(getContext())
                                .setTitle("Watch Ad Or Get Pro?")
                                .setMessage("Watch A Video Ad Or Buy Premium Version TO Get Access To Premium Servers")
                                .setPositiveButton("Watch Video Ad", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Connecting waits until the rewarded ad completes; the
                                        // flag then makes setConnected deduct the credit that the
                                        // reward granted.
                                        rewardedAdsManager.setOnRewardedListener(new RewardedAdsManager.OnRewardedListener() {
                                            @Override
                                            public void onRewardedCompleted() {
                                                onClickConnect();
                                                pending_deduction_credit = true;
                                            }
                                        });
                                        rewardedAdsManager.showAd();
                                    }
                                })
                                .setNegativeButton("Start Free Trial", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        ((InAppBillingActivity) getActivity()).subscribe();
                                    }
                                })
                                .create();
                        dialog.show();

                    } else {

                        onClickConnect();
                        // Whenever a premium credit is held, this connection is marked to consume
                        // it, subscribers included.
                        if (rewardedAdsManager.hasPremiumConnection())
                            pending_deduction_credit = true;

                    }


                }
            }
        });

        // Placeholder text until onLoaded replaces it with the country prompt.
        regionText.setText(R.string.loading_dot_dot);
        // Both callbacks post their UI work with runOnUiThread and recheck getActivity inside,
        // because the fragment can lose its activity before the posted work runs.
        api.getServerList(new Api.onVPNCountriesLoaded() {
            @Override
            public void onFailure() {
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null) return;
                            Toast.makeText(getActivity(), R.string.failed_to_load_countries_proto2, Toast.LENGTH_LONG).show();

                        }
                    });
            }

            @Override
            public void onLoaded(JSONArray list) {


                // Parsing runs on the callback's thread; only the adapter and view updates are
                // posted to the UI thread.
                final List<VPNMasterServer> serverList = new Gson().fromJson(list.toString(), new TypeToken<List<VPNMasterServer>>() {
                }.getType());

                // the fragment may have been detached while the list was loading
                if (getActivity() == null) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        regionAdapter.setServers(serverList);
                        // The region selector checks this flag before opening the sheet.
                        isCountriesLoaded = true;
                        regionText.setText(R.string.country_select);


                        try {
                            // Any exception during the restore is only logged, leaving
                            // selectedCountry unset, so a later connect tap shows the not-loaded
                            // toast.
                            VPNMasterServer masterServer = regionAdapter.getCountryWithCode(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("vpnmasregion", null));
                            if (masterServer != null) {
                                selectedCountry = masterServer;
                                setSelectedRegion(masterServer);
                            }
                        } catch (Exception e) {
                            Log.e("PowerVPN", "err", e);
                        }


                    }
                });
            }
        });


        // The adapter starts with no servers; onLoaded fills it with setServers.
        regionAdapter = new VPNMasterRegionAdapter(getActivity(), null);
        bottomSheetFragment.setAdapter(regionAdapter);
        bottomSheetFragment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                VPNMasterServer server = regionAdapter.getItem(position);
                // A "none" row changes nothing, but the sheet is still dismissed below.
                if (server.countryCode.equals("none")) {

                } else {
                    // Picking the saved region again only closes the sheet. A new region updates
                    // the selector, stores its code and calls onRegionReset(2).
                    if (!server.countryCode.equals(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("vpnmasregion", ""))) {
                        setSelectedRegion(server);

                        selectedCountry = server;

                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("vpnmasregion", server.countryCode).apply();
                        mListener.onRegionReset(2);

                    }
                }
                bottomSheetFragment.dismissAllowingStateLoss();
                // Cleared here as well as in the cancel listener, so the sheet can open again
                // after a pick.
                isAddedAlready = false;
            }
        });


        regionSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isCountriesLoaded)
                    showBottomSheetDialog();
                else Toast.makeText(getActivity(), R.string.countries_not_loaded_err, Toast.LENGTH_LONG).show();
            }
        });


    }


    public boolean isCountriesLoaded;

    /**
     * Null servers are ignored. Glide shows the generic server icon until the region image loads.
     */
    private void setSelectedRegion(VPNMasterServer server) {
        if (server != null) {
            Glide.with(getActivity())
                    .load(server.imgRsrc)
                    .placeholder(R.drawable.any_server_icon)
                    .into(regionSpinnerImage);
            regionText.setText(server.countryName);
        }
    }


    Api api;

    VPNMasterServer selectedCountry;

    /**
     * selectedCountry is null until a region is restored or picked, so a tap before then only
     * shows a toast.
     */
    public void onClickConnect() {

        if (selectedCountry == null) {
            Toast.makeText(getActivity(), R.string.countries_not_loaded_err, Toast.LENGTH_LONG).show();
        } else {
            // Called before the server is serialized, so the JSON sent with the config request
            // reflects its state after this call.
            selectedCountry.setCertificate();
            api.loadServerConfig(new Gson().toJson(selectedCountry), new Api.onServerConfigLoaded() {
                @Override
                public void onFailure() {
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null) return;
                                Toast.makeText(getActivity(), R.string.unable_to_connect_try_diffrent, Toast.LENGTH_LONG).show();
                            }
                        });
                }

                @Override
                public void onLoaded(JSONObject response) {

                    if (getActivity() != null)
                        try {
                            // The response becomes a new server object whose decrypted config and
                            // credentials go to startVPN. Any failure in parsing, decrypting or
                            // starting shows the unable-to-connect toast.
                            VPNMasterServer server = new Gson().fromJson(response.toString(), VPNMasterServer.class);
                            server.decryptServerConfig();
                            mListener.startVPN(server.configData, "PowerVPN Pro", server.userName, server.password);
                        } catch (Exception ex) {
                            Log.e("PowerVPN", "error", ex);
                            Toast.makeText(getActivity(), R.string.unable_to_connect, Toast.LENGTH_LONG).show();
                        }
                }
            });
        }

    }


    /**
     * Protected so a subclass can supply another layout, which must still contain every id looked
     * up in onCreateView.
     */
    protected int getViewStubLayoutResource() {
        return R.layout.fragment_master;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getViewStubLayoutResource(), container, false);
        button = view.findViewById(R.id.cir);
        connectingProgress = view.findViewById(R.id.connecting_progress);
        regionSelector = view.findViewById(R.id.regionSelector);
        scrollView = view.findViewById(R.id.fragment_touch);
        txt = view.findViewById(R.id.tap);
        regionSpinnerImage = view.findViewById(R.id.regionSpinnerRowImage);
        regionText = view.findViewById(R.id.regionSpinnerRowText);

        promoHelper = new PremiumCardPromoHelper((InAppBillingActivity) getActivity());

        promoHelper.init(view);


        return view;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment stops referencing the detached activity.
        mListener = null;
    }

    @Override
    public void setConnecting() {
        connectingProgress.setVisibility(View.VISIBLE);
        button.setColor(ContextCompat.getColor(getActivity(), R.color.md_green_200));
        txt.setText(getString(R.string.connecting));
    }

    @Override
    public void setConnected() {

        // The credit is deducted only once a connection is reported. Resetting the flag keeps
        // later calls, such as the one from onResume, from deducting again.
        if (pending_deduction_credit) {
            rewardedAdsManager.deductPremiumConnectionCredit();
            pending_deduction_credit = false;
        }

        connectingProgress.setVisibility(View.GONE);
        button.setColor(Color.parseColor("#d81b60"));
        txt.setText(getString(R.string.connected));
        button.setImageResource(R.drawable.ic_done_white_48dp);
    }

    boolean pending_deduction_credit = false;


    @Override
    public void setDisconnected() {
        connectingProgress.setVisibility(View.GONE);
        button.setColor(Color.parseColor("#9C27B0"));
        txt.setText(getString(R.string.disconnected));
        button.setImageResource(R.drawable.ic_power_settings_new_white_48dp);
    }


    /**
     * Covers the gap after the add is committed, because the commit runs later and isAdded stays
     * false until it does.
     */
    boolean isAddedAlready = false;

    public void showBottomSheetDialog() {

        if (getActivity() == null) return;


        // Opening is skipped while the activity is finishing or the sheet is already shown or
        // pending.
        if (getActivity().isFinishing() || bottomSheetFragment.isAdded() || isAddedAlready) {
            return;
        }
        isAddedAlready = true;


        // The tag passed is the sheet's own, which is null before its first add.
        bottomSheetFragment.showAllowingStateLoss(getActivity().getSupportFragmentManager(), bottomSheetFragment.getTag());

        // Set on each opening so a cancel also clears isAddedAlready.
        bottomSheetFragment.setCancelListener(new CancelListenerBottomSheetFragment.onListDismissed() {
            @Override
            public void onDismissed() {
                isAddedAlready = false;
            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();
        // Redraws the connected state after a pause, since the connection may have been made while
        // the fragment was not visible.
        if (mListener.isGateConnected()) {
            setConnected();
        }
    }

}
