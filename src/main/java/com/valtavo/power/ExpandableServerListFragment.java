/*
 * Shows the VPN servers of one protocol as an expandable list of groups with server children, and
 * passes the tapped server to the host activity. The protocol id comes from the arguments set by
 * newInstance; onCreateView uses it to pick one of three region adapters (5, 1 or 2) and builds a
 * matching child-click handler. The adapter receives this fragment as its callback and reports
 * through onLoaded or onFailed, which stop the refresh spinner on the UI thread. A swipe down
 * clears the adapter and asks it to reload. The host must implement onServerSelectedListener,
 * since onAttach casts the context to it.
 */
package com.valtavo.power;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.powervpn.R;
import com.valtavo.power.base.ExpandableVPNServerListRegionAdapter;
import com.valtavo.power.mel.ExpandableVPNMelRegionAdapter;
import com.valtavo.power.mel.MelServerLocations;
import com.valtavo.power.vpnmaster.ExpandableVPNMasterRegionAdapter;
import com.valtavo.power.vpnmaster.VPNMasterServer;
import com.valtavo.power.vpnspeed.ExpandableVPNSpeedRegionAdapter;
import com.valtavo.power.vpnspeed.VPNSpeedServer;

/**
 * Implements onServerListLoaded so the adapters can report load results, and OnRefreshListener for
 * the pull-to-refresh gesture.
 */
public class ExpandableServerListFragment extends Fragment implements onServerListLoaded, SwipeRefreshLayout.OnRefreshListener {
    private static final String ARG_PROTOCOL = "protocol";
    /**
     * Stays 0 when no arguments were set; 0 matches none of the branches in onCreateView, so no
     * adapter is created.
     */
    private int protocol;
    /**
     * Set in onAttach and cleared in onDetach; the click handlers test it for null before use.
     */
    onServerSelectedListener serverSelectedListener;
    ExpandableListView listView;
    /**
     * The adapter chosen in onCreateView, kept so onRefresh can clear and reload it without
     * knowing which protocol it serves.
     */
    ExpandableVPNServerListRegionAdapter adapter;
    /**
     * Index of the last expanded group, with -1 meaning none has been expanded yet.
     */
    private int lastPosition = -1;
    TextView description;
    SwipeRefreshLayout refreshLayout;

    public ExpandableServerListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param protocol Protocol id of the servers to list.
     * @return A new instance of fragment ExpandableServerListFragment.
     */
    public static ExpandableServerListFragment newInstance(int protocol) {
        // Stores the protocol in an arguments bundle, which the framework keeps across fragment
        // recreation, unlike a constructor parameter.
        ExpandableServerListFragment fragment = new ExpandableServerListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PROTOCOL, protocol);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement onServerSelectedListener.
        this.serverSelectedListener = (onServerSelectedListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Read here so the protocol is known before onCreateView picks an adapter.
            protocol = getArguments().getInt(ARG_PROTOCOL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_expandable_server_list, container, false);

        listView = v.findViewById(R.id.listview);

        description = v.findViewById(R.id.txt_server_description);

        // SwipeRefreshLayout
        refreshLayout = v.findViewById(R.id.swipe_container);

        // Shows the spinner at once; it stays until onLoaded or onFailed turns it off.
        refreshLayout.setRefreshing(true);

        // Implement SwipeRefreshLayout.OnRefreshListener
        refreshLayout.setOnRefreshListener(this);

        if (protocol == 5) {
            //Mel servers
            final ExpandableVPNMelRegionAdapter melRegionAdapter = new ExpandableVPNMelRegionAdapter(getContext(), this);

            listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                    //handle click
                    ExpandableVPNMelRegionAdapter.AdapterMelServerGroup melServerGroup = melRegionAdapter.getHeader(groupPosition);
                    MelServerLocations.MelServer selectedServer = melServerGroup.getChildren().get(childPosition);
                    //invoke listener
                    if (serverSelectedListener != null) {
                        // The extras hold the whole server object as JSON, so the receiver can
                        // rebuild it; the country code is lowercased before building the flag
                        // image URL.
                        ServerLocationManager.ServerLocation serverLocation = new ServerLocationManager.ServerLocation()
                                .withLocationName(selectedServer.country_name)
                                .withProtocol(protocol)
                                .withCountryCode(selectedServer.country_code)
                                .withServerImgURL(Utils.getIMGUrl(selectedServer.country_code.toLowerCase()))
                                .withExtras(new Gson().toJson(selectedServer));

                        serverSelectedListener.onServerSelected(serverLocation);
                        // Returns true only when the selection was delivered; with no listener the
                        // click counts as not handled.
                        return true;
                    }
                    return false;
                }
            });

            // Stored in the shared field so onRefresh works the same for every protocol.
            adapter = melRegionAdapter;

            listView.setAdapter(melRegionAdapter);
            // The Mel list has no description text, so both the text and its divider are hidden.
            description.setVisibility(View.GONE);
            v.findViewById(R.id.txt_server_description_divider).setVisibility(View.GONE);

        } else if (protocol == 1) {
            //MASTER protocol - SSL VPN
            final ExpandableVPNMasterRegionAdapter masterRegionAdapter = new ExpandableVPNMasterRegionAdapter(getContext(), this);
            // Starts loading servers; the result comes back through onLoaded or onFailed on this
            // fragment.
            masterRegionAdapter.loadServers();

            listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                    //handle click
                    ExpandableVPNMasterRegionAdapter.AdapterMasterServerGroup masterServerGroup = masterRegionAdapter.getHeader(groupPosition);
                    VPNMasterServer selectedServer = masterServerGroup.getChildren().get(childPosition);
                    // Runs on the chosen server before it is serialized to JSON for the extras.
                    selectedServer.setCertificate();
                    if (serverSelectedListener != null) {
                        ServerLocationManager.ServerLocation serverLocation = new ServerLocationManager.ServerLocation()
                                .withLocationName(selectedServer.countryName)
                                .withProtocol(protocol)
                                .withCountryCode(selectedServer.countryCode)
                                .withServerImgURL(Utils.getIMGUrl(selectedServer.countryCode))
                                .withExtras(new Gson().toJson(selectedServer));

                        serverSelectedListener.onServerSelected(serverLocation);
                        return true;
                    }
                    return false;
                }
            });

            adapter = masterRegionAdapter;

            description.setText(R.string.protocol_master_desc);

            listView.setAdapter(masterRegionAdapter);
        } else if (protocol == 2) {
            //SPEED ( openvpn )
            final ExpandableVPNSpeedRegionAdapter speedRegionAdapter = new ExpandableVPNSpeedRegionAdapter(getContext(), this);
            speedRegionAdapter.loadServers();
            listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                    //handle click
                    ExpandableVPNSpeedRegionAdapter.CountryGroup speedServerGroup = (ExpandableVPNSpeedRegionAdapter.CountryGroup) speedRegionAdapter.getHeader(groupPosition);
                    VPNSpeedServer selectedServer = speedServerGroup.getChildren().get(childPosition);
                    if (serverSelectedListener != null) {
                        ServerLocationManager.ServerLocation serverLocation = new ServerLocationManager.ServerLocation()
                                .withLocationName(selectedServer.getServerName())
                                .withProtocol(protocol)
                                .withCountryCode(selectedServer.getCountry())
                                .withServerImgURL(Utils.getIMGUrl(selectedServer.getCountry().toLowerCase()))
                                .withExtras(new Gson().toJson(selectedServer));

                        serverSelectedListener.onServerSelected(serverLocation);
                    }
                    // Returns false even after notifying the listener, so the click is reported as
                    // not handled.
                    return false;
                }
            });

            adapter = speedRegionAdapter;

            description.setText(R.string.protocol_vpnspeed_desc);

            listView.setAdapter(speedRegionAdapter);
        }


        // Keeps at most one group open: expanding group 4 while group 2 is open collapses 2 and
        // sets lastPosition to 4, while re-expanding the open group collapses nothing.
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            public void onGroupExpand(int groupPosition) {
                if (lastPosition != -1 && groupPosition != lastPosition) {
                    listView.collapseGroup(lastPosition);
                }
                lastPosition = groupPosition;
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Takes the top edge of the first visible row, or 0 when the list has no rows yet.
                int topRowVerticalPosition = (listView == null || listView.getChildCount() == 0) ?
                        0 : listView.getChildAt(0).getTop();
                // Swipe refresh works only at the very top: if the first row is index 0 but its
                // top is at -20 pixels, refresh stays off and a pull down scrolls the list
                // instead.
                refreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that later clicks cannot call into an activity that is no longer attached.
        this.serverSelectedListener = null;
    }

    @Override
    public void onFailed() {
        // Can be called off the main thread, so UI work is posted with runOnUiThread; skipped
        // entirely once the activity is gone or finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because the fragment may detach between posting and running.
                if (getActivity() != null) {
                    // The toast names the protocol number so the user can tell which list failed.
                    Toast.makeText(getActivity(), "Protocol " + protocol + " Server Loading Failed. Please ensure you are connected to internet", Toast.LENGTH_LONG).show();
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onLoaded() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only stops the spinner; the adapter refreshes its own rows.
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onRefresh() {
        // Clears and notifies first so stale servers vanish at once, then shows the spinner until
        // the reload reports back through onLoaded or onFailed.
        adapter.clear();
        adapter.notifyDataSetChanged();

        refreshLayout.setRefreshing(true);
        adapter.reload();
    }
}
