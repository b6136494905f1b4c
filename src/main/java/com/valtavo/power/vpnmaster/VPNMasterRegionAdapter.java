/*
 * Fills a flat spinner with one row per server fetched through Api, putting optimal servers first
 * in the order received and the rest after them sorted by country name. loadServers parses the
 * JSON array with Gson and posts setServers to the main thread. setServers names each server from
 * the static regions table, using the first two letters of its country code, and replaces the
 * adapter's items. getView and getDropDownView both draw rows through getCustomView, which
 * recycles rows via a ViewHolder tag and loads images with Glide, and getCountryWithCode searches
 * the loaded items.
 */
package com.valtavo.power.vpnmaster;

import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.powervpn.R;
import com.valtavo.power.VPNServerListRegionAdapter;
import com.valtavo.power.onServerListLoaded;

import eo.view.signalstrength.SignalStrengthView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/**
 * Adapter for building and populating the VPN server region spinner
 */
public class VPNMasterRegionAdapter extends VPNServerListRegionAdapter<VPNMasterServer>{
    /**
     * Built from the constructor's context and used by loadServers.
     */
    Api api;

    /**
     * Used to inflate rows and as the Glide context in getCustomView.
     */
    Context m_context;

    /**
     * May be null and is checked before each call.
     */
    onServerListLoaded listener;

    public VPNMasterRegionAdapter(Context context, onServerListLoaded listener ){
        // Rows are inflated by getCustomView from region_spinner_row_premium, not from the layout
        // passed here.
        super(context, R.layout.region_spinner_row);
        m_context = context;
        api = new Api(m_context);

        this.listener = listener;
    }

    /**
     * Scans the loaded items case-insensitively and returns the first server whose countryCode
     * equals code, or null for a null code or no match. Several rows can share a code; the first
     * in display order wins, which puts optimal servers ahead of the others.
     */
    public VPNMasterServer getCountryWithCode(String code){
        if(code != null) {
            for (int i = 0; i < this.getCount(); i++) {
                VPNMasterServer server = this.getItem(i);

                if (server != null && code.toLowerCase().equals(server.countryCode.toLowerCase())) {
                    return server;
                }
            }
        }
        return null;
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A non-null convertView was built here earlier and carries its ViewHolder as its tag, so
        // the id lookups are not repeated.
        if (convertView != null)
            viewHolder = (ViewHolder) convertView.getTag();
        else {
            LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.region_spinner_row_premium, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.name = convertView.findViewById(R.id.regionSpinnerRowText);
            viewHolder.icon = convertView.findViewById(R.id.regionSpinnerRowImage);
            viewHolder.signalView = convertView.findViewById(R.id.signal_strength);
            convertView.setTag(viewHolder);
        }


        VPNMasterServer server = this.getItem(position);

        viewHolder.name.setText(server.countryName);
        viewHolder.signalView.setSignalLevel(server.score);

        //load icon
        Glide.with(m_context).clear(viewHolder.icon);

        // The clear above also protects this branch, because a pending Glide load from the row's
        // earlier use could otherwise replace the launcher icon.
        if(server.isOptimal()){
            viewHolder.icon.setImageResource(R.mipmap.ic_launcher);
        }else{
            Glide.with(m_context)
                    .load(server.image)
                    .placeholder(R.drawable.any_server_icon)
                    .into(viewHolder.icon);
        }




        return convertView;
    }/**
     * Holder for the server region items
     */
    private static class ViewHolder {
        public TextView name;
        public ImageView icon;
        public SignalStrengthView signalView;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent){
        // The closed spinner and the drop-down list show identical rows.
        return getCustomView(position, convertView, parent);
    }

    /**
     * Whole-code, case-insensitive match that returns the first hit or null; a null code throws.
     */
    public VPNRegion getRegion(String code){
        for(VPNRegion region : regions){
            if(region.code.toLowerCase().equals(code.toLowerCase())){
                return region;
            }
        }

        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public void loadServers() {
        api.getServerList(new Api.onVPNCountriesLoaded() {
            @Override
            public void onLoaded(JSONArray jsonArray) {
                Gson gson = new Gson();
                Type listType = new TypeToken<List<VPNMasterServer>>(){}.getType();
                final List<VPNMasterServer> serverList = gson.fromJson(jsonArray.toString(), listType);

                // Posted so that setServers changes the adapter on the UI thread.
                android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        setServers(serverList);
                    }
                };
                // setServers tells the listener once the list is in place.
                mainHandler.post(myRunnable);
            }

            @Override
            public void onFailure() {
                // Existing items stay, and only the listener learns of the failure.
                if (listener != null) {
                    listener.onFailed();
                }
            }
        });
    }

    @Override
    public void reload() {
        loadServers();
    }

    public void setServers(List<VPNMasterServer> servers){

        List<VPNMasterServer> regions_list = new ArrayList<>();
        List<VPNMasterServer> optimal_servers = new ArrayList<>();
        for(int counter = 0; counter < servers.size(); counter++){

            VPNMasterServer server = servers.get(counter);

            VPNRegion region = null;
            // Only the first two letters are looked up, so "GB3" matches "gb".
            if(server.countryCode.length() > 2){
                region = getRegion(server.countryCode.substring(0, 2));
            }else{
                region = getRegion(server.countryCode);
            }




            // Optimal servers are kept even with no matching region and then keep their own
            // countryName. With a region, "jp" gives "Optimal Server Japan".
            if(server.group != null && server.group.equals("optimal")){

                if(region != null) {
                    server.countryName = "Optimal Server " + region.name;

                }
                optimal_servers.add(server);
            }else{
                // Other servers without a region are dropped.
                if(region != null) {
                    server.countryName = region.name;
                    regions_list.add(server);
                }
            }

        }

        //sort regions
        List<VPNMasterServer> final_servers = new ArrayList<>();
        // Only the regular servers are sorted. Collections.sort is stable, so servers sharing a
        // country name keep their received order, and optimal servers stay in received order ahead
        // of all of them.
        Collections.sort(regions_list, (c1, c2) -> c1.countryName.compareToIgnoreCase(c2.countryName));
        final_servers.addAll(optimal_servers);
        final_servers.addAll(regions_list);
        // The new list replaces the items already in the adapter.
        this.clear();
        this.addAll(final_servers);
        // Called after the items are added and before notifyDataSetChanged, so the listener can
        // already query them, for example through getCountryWithCode.
        if(listener != null){
            listener.onLoaded();
        }
        this.notifyDataSetChanged();

    }


    /**
     * Maps a code to the name that setServers writes onto matching servers.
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
     * Searched through getRegion with at most two characters from a server's code, so only an
     * entry whose whole code equals that key is found.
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
