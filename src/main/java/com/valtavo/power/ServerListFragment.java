/*
 * Shows a pull-to-refresh list of VPN server regions for one protocol number and reports the
 * tapped entry to the host activity. newInstance stores the protocol in the arguments, and
 * onCreate reads it back. onCreateView builds the adapter for that protocol, starts the spinner
 * and wires a click handler. The handler packs the item into a ServerLocation with its name,
 * protocol, country code and flag image URL; for every protocol but 0 it also adds a Gson JSON of
 * the item as extras. The adapters report back through onLoaded or onFailed, which stop the
 * spinner on the UI thread, and onRefresh clears and reloads whichever adapter is current.
 */
package com.valtavo.power;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.powervpn.R;
import com.valtavo.power.mel.MelServerLocations;
import com.valtavo.power.mel.VPNMelRegionAdapter;
import com.valtavo.power.vpngate.Country;
import com.valtavo.power.vpnmaster.VPNMasterRegionAdapter;
import com.valtavo.power.vpnmaster.VPNMasterServer;
import com.valtavo.power.vpnspeed.VPNSpeedServer;
import com.valtavo.power.vpnspeed.VPNSpeedRegionAdapter;
import com.valtavo.power.vpnsup.VPNSuperRegionAdapter;
import com.valtavo.power.proto4.VPNSupServer;

public class ServerListFragment extends Fragment implements onServerListLoaded, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Key under which newInstance stores the protocol number in the fragment arguments; onCreate
     * reads it back from the same key.
     */
    private static final String ARG_PROTOCOL = "protocol";

    /**
     * Chooses the branch in onCreateView: 0, 1, 2, 3, 4 or 5. It stays 0 when the fragment has no
     * arguments, so the first branch is then used.
     */
    private int protocol;
    SwipeRefreshLayout refreshLayout;
    ListView listView;
    TextView description;
    /**
     * Holds the adapter of whichever branch ran, typed by the shared base class so that onRefresh
     * can call reload without knowing the protocol.
     */
    VPNServerListRegionAdapter adapter;

    /**
     * Set from the host context in onAttach and cleared in onDetach, which is why every click
     * handler checks it for null before reporting a selection.
     */
    onServerSelectedListener serverSelectedListener;
    public ServerListFragment() {
        // Required empty public constructor
    }


    /**
     * The protocol travels in the arguments bundle rather than a constructor parameter, because
     * the system recreates fragments through the empty constructor and only the arguments come
     * back.
     */
    public static ServerListFragment newInstance(int protocol) {
        ServerListFragment fragment = new ServerListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PROTOCOL, protocol);
        fragment.setArguments(args);
        return fragment;
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host activity implements
        // onServerSelectedListener, so any activity hosting this fragment must implement it.
        serverSelectedListener = (onServerSelectedListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            protocol = getArguments().getInt(ARG_PROTOCOL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_server_list, container, false);
        listView = view.findViewById(R.id.listview);
        description = view.findViewById(R.id.txt_server_description);
        refreshLayout = view.findViewById(R.id.swipe_container);
        // The spinner is shown before any data arrives and is cleared only by onLoaded or
        // onFailed.
        refreshLayout.setRefreshing(true);
        refreshLayout.setOnRefreshListener(this);
        if(protocol == 0) {
            // The adapter gets this fragment as its load callback, and this branch makes no
            // explicit load call.
            final OvpnRegionAdapter openVPNadapter = new OvpnRegionAdapter(getContext(), this);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    OvpnRegionAdapter.VPNRegion region = openVPNadapter.getItem(position);
                    if(serverSelectedListener != null) {
                        // No extras are attached for protocol 0, so the selection carries only the
                        // name, protocol, code and image URL.
                        ServerLocationManager.ServerLocation serverLocation = new ServerLocationManager.ServerLocation().withLocationName(region.getName(getContext())).withProtocol(protocol).withCountryCode(region.code).withServerImgURL(region.getImgURL());
                        serverSelectedListener.onServerSelected(serverLocation);
                    }
                }
            });
            adapter = openVPNadapter;
            listView.setAdapter(adapter);
            // Protocol 0 is the only branch that hides the description text and its divider; every
            // other branch sets a description string.
            description.setVisibility(View.GONE);
            view.findViewById(R.id.txt_server_description_divider).setVisibility(View.GONE);
        }else if(protocol == 1) {
            final VPNMasterRegionAdapter masterRegionAdapter = new VPNMasterRegionAdapter(getContext(), this);
            // Protocol 3 loads in setUserVisibleHint instead.
            masterRegionAdapter.loadServers();
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    VPNMasterServer server = masterRegionAdapter.getItem(position);
                    Log.d("Vpn server", new Gson().toJson(server));
                    // setCertificate runs on the tapped item before it is serialized, so the JSON
                    // in the extras reflects the item as it is after that call.
                    server.setCertificate();
                    if(serverSelectedListener != null) {
                        ServerLocationManager.ServerLocation serverLocation = new ServerLocationManager.ServerLocation().withLocationName(server.countryName).withProtocol(protocol).withCountryCode(server.countryCode).withServerImgURL(Utils.getIMGUrl(server.countryCode)).withExtras(
                                new Gson().toJson(server)
                        );
                        serverSelectedListener.onServerSelected(serverLocation);
                    }
                }
            });
            adapter = masterRegionAdapter;
            description.setText(R.string.protocol_master_desc);
            listView.setAdapter(adapter);
        }else if(protocol == 3) {
            // No load call here; setUserVisibleHint starts loading the first time this page
            // becomes visible with an empty list.
            final VPNGateRegionAdapter gateRegionAdapter = new VPNGateRegionAdapter(getContext(), this);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Country server = gateRegionAdapter.getItem(position);
                    Log.d("Vpn server", new Gson().toJson(server));
                    if (serverSelectedListener != null) {
                        // The extras hold only the country's server list as JSON, not the whole
                        // Country object.
                        ServerLocationManager.ServerLocation serverLocation = new ServerLocationManager.ServerLocation().withLocationName(server.getName()).withProtocol(protocol).withCountryCode(server.getCode()).withServerImgURL(server.getFlagURL()).withExtras(
                                new Gson().toJson(server.getServers())
                        );
                        serverSelectedListener.onServerSelected(serverLocation);
                    }
                }
            });
            adapter = gateRegionAdapter;
            listView.setAdapter(adapter);
            description.setText(R.string.protocol_vpngate_desc);
        }
        else if(protocol == 2) {
            final VPNSpeedRegionAdapter speedRegionAdapter = new VPNSpeedRegionAdapter(getContext(), this);
            speedRegionAdapter.loadServers();
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    VPNSpeedServer region = (VPNSpeedServer) speedRegionAdapter.getItem(position);
                    if (serverSelectedListener != null) {
                        // The country code is lowercased only to build the image URL; the code
                        // stored in the location keeps its original case.
                        ServerLocationManager.ServerLocation serverLocation = new ServerLocationManager.ServerLocation().withLocationName(region.getServerName()).withProtocol(protocol).withCountryCode(region.getCountry()).withServerImgURL(Utils.getIMGUrl(region.getCountry().toLowerCase())).withExtras(
                                new Gson().toJson(region)
                        );
                        serverSelectedListener.onServerSelected(serverLocation);
                    }
                }
            });
            adapter = speedRegionAdapter;
            listView.setAdapter(adapter);
            description.setText(R.string.protocol_vpnspeed_desc);
        }else if(protocol == 4) {
            final VPNSuperRegionAdapter superRegionAdapter = new VPNSuperRegionAdapter(getContext(), this);
            superRegionAdapter.loadServers();
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    VPNSupServer region = (VPNSupServer) superRegionAdapter.getItem(position);
                    if (serverSelectedListener != null) {
                        // The flag passed to getServerName is true only when the remote config
                        // value for use_real_name_x equals "yes"; any other value gives false.
                        ServerLocationManager.ServerLocation serverLocation = new ServerLocationManager.ServerLocation().withLocationName(region.getServerName(FirebaseRemoteConfig.getInstance().getString("use_real_name_x").equals("yes"))).withProtocol(protocol).withCountryCode(region.country).withServerImgURL(Utils.getIMGUrl(region.country.toLowerCase())).withExtras(
                                new Gson().toJson(region)
                        );
                        serverSelectedListener.onServerSelected(serverLocation);
                    }
                }
            });
            adapter = superRegionAdapter;
            listView.setAdapter(adapter);
            description.setText(R.string.protocol_vpnspeed_desc);
        }else if(protocol == 5) {
            // As in the protocol 3 branch, no load call is made when this adapter is created.
            final VPNMelRegionAdapter melRegionAdapter = new VPNMelRegionAdapter(getContext(), this);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    MelServerLocations.MelServer region = melRegionAdapter.getItem(position);
                    if (serverSelectedListener != null) {
                        ServerLocationManager.ServerLocation serverLocation = new ServerLocationManager.ServerLocation().withLocationName(region.country_name).withProtocol(protocol).withCountryCode(region.country_code).withServerImgURL(Utils.getIMGUrl(region.country_code.toLowerCase())).withExtras(
                                new Gson().toJson(region)
                        );
                        serverSelectedListener.onServerSelected(serverLocation);
                    }
                }
            });
            adapter = melRegionAdapter;
            listView.setAdapter(adapter);
            description.setText(R.string.protocol_vpnspeed_desc);
        }
        // Keeps swipe-to-refresh enabled only while the list sits at its very top, so that
        // dragging down mid-list scrolls the list instead of starting a refresh.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Example: with item 0 first but scrolled up by 12 px, the top is -12 and refresh
                // is disabled; with no child views the top counts as 0 and refresh stays enabled.
                int topRowVerticalPosition =
                        (listView == null || listView.getChildCount() == 0) ?
                                0 : listView.getChildAt(0).getTop();
                refreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });
        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Once cleared, taps after detaching no longer reach the old host.
        serverSelectedListener = null;
    }

    @Override
    public void onFailed() {
        // Skips the callback when the fragment is detached or the activity is finishing.
        // getActivity is checked again inside the Runnable because the fragment can detach before
        // the Runnable runs.
        if(getActivity() != null && !getActivity().isFinishing())
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                if(getActivity() != null) {
                    // The message names the numeric protocol, for example "Protocol 2 Server
                    // Loading Failed. ...".
                    Toast.makeText(getActivity(), "Protocol " + protocol + " Server Loading Failed. Please ensure you are connected to internet", Toast.LENGTH_LONG).show();
                    refreshLayout.setRefreshing(false);
                }
                }
            });
    }

    @Override
    public void onLoaded() {
        if(getActivity() != null && !getActivity().isFinishing())
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                // Only stops the spinner; the list rows come from the adapter's own contents.
                refreshLayout.setRefreshing(false);
                }
            });
    }

    @Override
    public void onRefresh() {
        // Clearing and notifying first removes the old rows while the reload runs, and the spinner
        // stays on until onLoaded or onFailed.
        adapter.clear();
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(true);
        adapter.reload();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads protocol 3 lazily, and only when the page is shown with an empty adapter, so
        // returning to a page that is already filled does not fetch it again. The cast relies on
        // the protocol 3 branch having stored a VPNGateRegionAdapter.
        if(isVisibleToUser && protocol == 3) {
            VPNGateRegionAdapter vpnGateRegionAdapter = (VPNGateRegionAdapter)adapter;
            if(vpnGateRegionAdapter.getCount() == 0)
                vpnGateRegionAdapter.load();

        }
    }
}
