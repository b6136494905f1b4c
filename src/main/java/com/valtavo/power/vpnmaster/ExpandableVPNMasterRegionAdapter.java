/*
 * Turns a server list fetched through Api into expandable groups for a two-level region picker.
 * There is one parent row per country, plus a single "Optimal Servers" parent for servers whose
 * group is "optimal". loadServers parses the JSON array with Gson and posts setServers to the main
 * thread. setServers matches each server to the static regions table by the first two letters of
 * its country code, fills or creates the matching group, orders the groups and swaps them into the
 * adapter. The base class draws rows through the holders built here and the render methods of
 * AdapterMasterServerGroup, and the listener hears onLoaded after a swap or onFailed when the
 * fetch fails.
 */
package com.valtavo.power.vpnmaster;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.powervpn.R;
import com.valtavo.power.Utils;
import com.valtavo.power.base.BaseExpandableChildViewHolder;
import com.valtavo.power.base.BaseExpandableParentViewHolder;
import com.valtavo.power.base.ExpandableVPNServerListRegionAdapter;
import com.valtavo.power.base.Parent;
import com.valtavo.power.onServerListLoaded;

import eo.view.signalstrength.SignalStrengthView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public class ExpandableVPNMasterRegionAdapter extends ExpandableVPNServerListRegionAdapter<ExpandableVPNMasterRegionAdapter.AdapterMasterServerGroup, VPNMasterServer, ExpandableVPNMasterRegionAdapter.ChildViewHolder, ExpandableVPNMasterRegionAdapter.ParentViewHolder> {


    /**
     * Built in the constructor from the base class's context, so loadServers and reload depend on
     * it.
     */
    Api api;

    /**
     * May be null; every use checks it first.
     */
    onServerListLoaded listener;

    public ExpandableVPNMasterRegionAdapter(Context context, onServerListLoaded listener) {
        super(context);
        api = new Api(m_context);
        this.listener = listener;
    }

    /**
     * Linear search by exact, case-sensitive iso_code that returns the first matching index or -1.
     * Callers pass lowercase keys ("optimal" or a lowercased two-letter code), which match the
     * keys that groups are created with.
     */
    private static int findServerGroup(List<AdapterMasterServerGroup> serverList, String groupCode){
        for( int i = 0 ; i < serverList.size(); i++){
            if(serverList.get(i).iso_code.equals(groupCode)){
                return i;
            }
        }

        return -1;
    }



    /**
     * Child rows use this layout, and onCreateViewHolder expects it to hold the text, image and
     * signal-strength views it looks up by id.
     */
    @Override
    protected int getChildLayout() {
        return R.layout.region_spinner_child_premium;
    }

    /**
     * Compares the whole code case-insensitively against the regions table and returns the first
     * hit in array order, or null. A null code throws, since toLowerCase is called on it. For
     * example, "JP" lowercases to "jp" and returns Japan.
     */
    public VPNRegion getRegion(String code){
        for(VPNRegion region : regions){
            if(region.code.toLowerCase().equals(code.toLowerCase())){
                return region;
            }
        }

        return null;
    }

    /**
     * Returns at once; the adapter changes only when Api calls back.
     */
    public void loadServers() {
        api.getServerList(new Api.onVPNCountriesLoaded() {
            @Override
            public void onLoaded(JSONArray jsonArray) {
                Gson gson = new Gson();
                // The TypeToken keeps the generic element type, so Gson builds VPNMasterServer
                // objects rather than maps.
                Type listType = new TypeToken<List<VPNMasterServer>>(){}.getType();
                final List<VPNMasterServer> serverList = gson.fromJson(jsonArray.toString(), listType);

                // Posting to the main looper makes setServers, and with it the adapter change and
                // listener call, run on the UI thread whatever thread the callback arrives on.
                android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        setServers(serverList);
                    }
                };
                mainHandler.post(myRunnable);
            }

            @Override
            public void onFailure() {
                // On failure the current groups stay as they are, and the listener is called on
                // whatever thread Api calls back on.
                if (listener != null) {
                    listener.onFailed();
                }
            }
        });
    }

    @Override
    public ParentViewHolder onCreateParentViewHolder(View itemView) {
        // renderView writes into these fields, so the parent layout must contain all three ids.
        ParentViewHolder viewHolder = new ParentViewHolder();
        viewHolder.name = itemView.findViewById(R.id.regionSpinnerRowText);
        viewHolder.icon = itemView.findViewById(R.id.regionSpinnerRowImage);
        viewHolder.serverCaret = itemView.findViewById(R.id.show_servers_caret);
        return viewHolder;
    }

    @Override
    public ChildViewHolder onCreateViewHolder(View itemView) {
        ChildViewHolder viewHolder = new ChildViewHolder();
        viewHolder.name = itemView.findViewById(R.id.regionSpinnerRowText);
        viewHolder.icon = itemView.findViewById(R.id.regionSpinnerRowImage);
        viewHolder.signalView = itemView.findViewById(R.id.signal_strength);
        return viewHolder;
    }

    @Override
    public void reload() {
        // Refetches the whole list, and the result replaces the current groups rather than merging
        // with them.
        loadServers();
    }

    /**
     * Builds the groups, sorts them by name, puts the optimal group first, then puts them in place
     * of the adapter's groups. A server whose country prefix matches no region is skipped, optimal
     * ones included. countryCode must be non-null.
     */
    public void setServers(List<VPNMasterServer> servers){

        List<AdapterMasterServerGroup> server_groups = new ArrayList<>();

       for(int counter = 0; counter < servers.size(); counter++){

            VPNMasterServer server = servers.get(counter);


            // Only the first two characters are looked up, so "USA1" becomes "US", which getRegion
            // matches to "us". A code of two or fewer characters is looked up whole.
            VPNRegion region = null;
            if(server.countryCode.length() > 2){
                region = getRegion(server.countryCode.substring(0, 2));
            }else{
                region = getRegion(server.countryCode);
            }

            // The null check lets a server with no group fall through to country grouping.
            if(server.group != null && server.group.equals("optimal")){

                // All optimal servers share one group keyed "optimal", whatever their country.
                int groupIndex = findServerGroup(server_groups, server.group);

                if(region != null) {
                    // Optimal servers take the region's code, name and flag URL, so their child
                    // rows show the country. Country-grouped servers keep their own countryName
                    // and image.
                    server.countryCode = region.code;
                    server.countryName = region.name;
                    server.image = Utils.getIMGUrl(region.code);
                    if(groupIndex > -1){
                        AdapterMasterServerGroup group = server_groups.get(groupIndex);
                        group.addChildren(server);
                    }else{
                        //create new group
                        ArrayList<VPNMasterServer> serversList = new ArrayList<>();
                        // This group's iso_code is "optimal", the key that the move-to-top lookup
                        // and renderView's icon URL both use.
                        AdapterMasterServerGroup group = new AdapterMasterServerGroup(serversList, "Optimal Servers", server.group);
                        group.addChildren(server);
                        server_groups.add(group);
                    }
                }


            }else{
                //group by country code
                String code = server.countryCode.length() > 2 ? server.countryCode.substring(0,2) : server.countryCode;

                int groupIndex = findServerGroup(server_groups, code.toLowerCase());
                if(region != null) {
                    if(groupIndex > -1){
                        AdapterMasterServerGroup group = server_groups.get(groupIndex);
                        group.addChildren(server);
                    }else{
                        //create new group
                        ArrayList<VPNMasterServer> serversList = new ArrayList<>();
                        // The group takes its name and key from the region table, not from the
                        // server, so later servers of that country join it.
                        AdapterMasterServerGroup group = new AdapterMasterServerGroup(serversList, region.name, region.code);
                        group.addChildren(server);
                        server_groups.add(group);
                    }
                }
            }

        }
        Log.d("PowerVPN", "master list size : " + server_groups.size());
        // Sorting by display name happens before the move, so "Japan", "Optimal Servers", "Spain"
        // becomes "Optimal Servers", "Japan", "Spain".
        Collections.sort(server_groups, (c1, c2) -> c1.name.compareToIgnoreCase(c2.name));

        //move the optimal group to the top
        int groupIndex = findServerGroup(server_groups, "optimal");
        if(groupIndex > -1){
            // Removing and then inserting at 0 keeps the other groups in sorted order.
            AdapterMasterServerGroup group = server_groups.remove(groupIndex);
            server_groups.add(0, group);
        }


        // The new groups replace whatever the adapter already holds.
        this.clear();
        this.addAll(server_groups);
        // The listener runs after the groups are added but before notifyDataSetChanged, so it can
        // already read the new data.
        if(listener != null){
            listener.onLoaded();
        }
        this.notifyDataSetChanged();

    }

    public static class ChildViewHolder extends BaseExpandableChildViewHolder {
        public TextView name;
        public ImageView icon;
        public SignalStrengthView signalView;
    }

    public static class ParentViewHolder extends BaseExpandableParentViewHolder {
        public TextView name;
        public ImageView icon;
        public ImageView serverCaret;
    }


    /**
     * One parent row, holding a display name, a key used both for lookup and for the flag URL, and
     * the server list shown as its children. The list passed in is kept rather than copied, so
     * addChildren grows it.
     */
    public static class AdapterMasterServerGroup implements Parent<VPNMasterServer, ChildViewHolder, ParentViewHolder> {
        private List<VPNMasterServer> servers;
        private String name;
        private String iso_code;

        public AdapterMasterServerGroup(List<VPNMasterServer> servers, String name, String iso_code) {
            this.servers = servers;
            this.name = name;
            this.iso_code = iso_code;
        }
        public void addChildren(VPNMasterServer server){
            this.servers.add(server);
        }

        @Override
        public List<VPNMasterServer> getChildren() {
            return servers;
        }

        @Override
        public void renderChildView(Context context, int position, ChildViewHolder child) {
            // position indexes this group's own children, not the adapter's whole list.
            VPNMasterServer server = getChildren().get(position);
            child.name.setText(server.countryName);
            child.signalView.setSignalLevel(server.score);

            //load icon
            Glide.with(context).clear(child.icon);

            // Clearing first cancels any load still pending for a recycled ImageView, so an
            // earlier server's image cannot land on this row. The placeholder shows until the new
            // image arrives.
            Glide.with(context)
                    .load(server.image)
                    .placeholder(R.drawable.any_server_icon)
                    .into(child.icon);


        }

        @Override
        public void renderView(Context context, ParentViewHolder parent, boolean expanded) {
            // The label shows the child count, for example "Japan (3)".
            parent.name.setText(name + " (" + getChildren().size() + ")");

            //load icon
            Glide.with(context).clear(parent.icon);

            // The flag URL comes from the group key, so the optimal group asks Utils for the URL
            // of "optimal".
            Glide.with(context)
                    .load(Utils.getIMGUrl(iso_code.toLowerCase()))
                    .placeholder(R.drawable.any_server_icon)
                    .into(parent.icon);


            // Both branches set the rotation because the view may be reused from a row in the
            // other state.
            if(expanded){
                parent.serverCaret.setRotationX(180.0f);
            }else {
                parent.serverCaret.setRotationX(0.0f);
            }

        }
    }




    /**
     * Pairs a code with a display name; groups and optimal servers take these values over.
     */
    static public class VPNRegion{
        //code maps to VPNServer country code
        String name = "";
        String code;

        VPNRegion(String code, String name){
            this.code = code;
            this.name = name;
        }

        /**
         * Case-sensitive, so this is true only for a name of exactly "Any".
         */
        public boolean isRegionAny(){
            return this.name.equals("Any");
        }
    }


    /**
     * Public, mutable table that getRegion scans in order. setServers looks up at most two
     * characters, so an entry is found only when its whole code equals that key.
     */
    static public VPNRegion[] regions = {
        new VPNRegion("us", "United States"),
        new VPNRegion("gb", "United Kingdom"),
        new VPNRegion("ca", "Canada"),
        new VPNRegion("jp", "Japan"),
        new VPNRegion("de", "Germany"),
        new VPNRegion("hk", "Hong Kong"),
        new VPNRegion("sg", "Singapore"),
        new VPNRegion("sg_fi", "Singapore"),
        new VPNRegion("nl", "Netherlands"),
        new VPNRegion("fr", "France"),
        new VPNRegion("ru", "Russia"),
        new VPNRegion("au", "Australia"),
        new VPNRegion("id", "Indonesia"),
        new VPNRegion("it", "Italy"),
        new VPNRegion("ch", "Switzerland"),
        new VPNRegion("ua", "Ukraine"),
        new VPNRegion("tr", "Turkey"),
        new VPNRegion("in", "India"),
        new VPNRegion("ie", "Ireland"),
        new VPNRegion("se", "Sweden"),
        new VPNRegion("tw", "Taiwan"),
        new VPNRegion("vn", "Vietnam"),
        new VPNRegion("mx", "Mexico"),
        new VPNRegion("cz", "Czech Republic"),
        new VPNRegion("ae", "United Arab Emirates"),
        new VPNRegion("es", "Spain"),
        new VPNRegion("br", "Brazil"),
        new VPNRegion("dk", "Denmark"),
        new VPNRegion("th", "Thailand"),
        new VPNRegion("ph", "Philippines")
    };
}
