/*
 * Loads the VPN server list and shows it as an expandable list with one group per country and one
 * child row per server. refresh and loadServers fetch the list through ServerApi, append the VIP
 * entries after the regular ones, and post groupServers to the main looper. groupServers keeps
 * only servers whose country is enabled and found in the countries table, builds one CountryGroup
 * per code, sorts the groups by name, and passes them to setGroups before telling the listener and
 * the list. CountryGroup then binds each header and server row, adding ping text when remote
 * config allows it.
 */
package com.valtavo.power.vpnsup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eo.view.signalstrength.SignalStrengthView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import unnamed.ServerListListener;
import unnamed.ChildHolder;
import unnamed.GroupHolder;
import unnamed.ExpandableGroup;
import unnamed.Pinger;
import unnamed.CountryUtils;
import unnamed.ViewIds;
import unnamed.Layouts;
import unnamed.Drawables;
import unnamed.ExpandableGroupAdapter;

public class ExpandableVPNSuperRegionAdapter extends ExpandableGroupAdapter {

    // Static class to represent a Country
    public static class Country {
        String code;
        String name;

        Country(String code, String name) {
            this.code = code;
            this.name = name;
        }

    }

    /**
     * Lookup table for findCountry: a server is shown only if its code appears here, and the name
     * becomes the group title. "sg" and "sg_fi" both map to "Singapore", so they form two separate
     * groups with the same title. Table order does not affect display, because the groups are
     * sorted afterwards.
     */
    public static Country[] countries = {
        new Country("us", "United States"),
        new Country("gb", "United Kingdom"),
        new Country("ca", "Canada"),
        new Country("jp", "Japan"),
        new Country("de", "Germany"),
        new Country("hk", "Hong Kong"),
        new Country("sg", "Singapore"),
        new Country("sg_fi", "Singapore"),
        new Country("nl", "Netherlands"),
        new Country("fr", "France"),
        new Country("ru", "Russia"),
        new Country("au", "Australia"),
        new Country("id", "Indonesia"),
        new Country("it", "Italy"),
        new Country("ch", "Switzerland"),
        new Country("ua", "Ukraine"),
        new Country("tr", "Turkey"),
        new Country("in", "India"),
        new Country("ie", "Ireland"),
        new Country("se", "Sweden"),
        new Country("tw", "Taiwan"),
        new Country("vn", "Vietnam"),
        new Country("mx", "Mexico"),
        new Country("cz", "Czech Republic"),
        new Country("ae", "United Arab Emirates"),
        new Country("es", "Spain"),
        new Country("br", "Brazil"),
        new Country("dk", "Denmark"),
        new Country("th", "Thailand"),
        new Country("ph", "Philippines"),
    };

    /**
     * May be null; every callback site checks for null before calling it.
     */
    ServerListListener listener;

    public ExpandableVPNSuperRegionAdapter(Context context, ServerListListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected int getLayoutId() {
        return Layouts.regionGroupItem;
    }

    /**
     * Reloads the server list
     */
    @Override
    public void refresh() {
        loadServers();
    }


    /**
     * Find matching country by country code
     *
     * @param countryCode Code
     * @return Country object or null if not found.
     */
    public Country findCountry(String countryCode) {

        // Linear scan that returns the first entry whose code matches, ignoring case, so "US"
        // finds "us". A null countryCode throws NullPointerException from toLowerCase.
        for (Country country : countries) {
            if (country.code.toLowerCase().equals(countryCode.toLowerCase())) {
                return country;
            }
        }

        return null;
    }

    public void loadServers() {

        ServerApi.fetchServers(new ServerApi.ServerCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {


                    // getJSONArray throws if "servers" or "vip_servers" is missing, and the catch
                    // below turns that into onServersLoadFailed. Both keys must be present even
                    // when one list is empty.
                    final List<VPNSupServer> serverList = new Gson().fromJson(response.getJSONArray("servers").toString(), new TypeToken<List<VPNSupServer>>() {
                    }.getType());

                    List<VPNSupServer> vipServerList = new Gson().fromJson(response.getJSONArray("vip_servers").toString(), new TypeToken<List<VPNSupServer>>() {
                    }.getType());

                    serverList.addAll(vipServerList);


                    // Grouping runs on the main thread because it replaces the adapter data and
                    // calls notifyDataSetChanged. Exceptions thrown later inside groupServers are
                    // not caught by the surrounding try.
                    final Handler delayedHandler = new Handler(Looper.getMainLooper());
                    delayedHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            groupServers(serverList);
                        }
                    });

                } catch (Exception e) {
                    // Parse errors are logged and reported as a failed load.
                    Log.d("HiteVPN", "err", e);
                    if (listener != null) listener.onServersLoadFailed();
                }
            }

            @Override
            public void onFailure() {
                if (listener != null) listener.onServersLoadFailed();
            }

        });


    }

    /**
     * Find index of country using countryCode
     */
    private static int indexOfCountry(List<CountryGroup> countryGroups, String countryCode) {

        // Compares codes exactly, with case, so callers must pass a lowercase code to match the
        // lowercase table codes stored in each group. Returns -1 when no group has the code yet.
        for (int i = 0; i < countryGroups.size(); i++) {
            if (CountryGroup.getCode(countryGroups.get(i)).equals(countryCode))
                return i;
        }

        return -1;
    }


    @Override
    public GroupViewHolder createGroupHolder(View v) {

        GroupViewHolder holder = new GroupViewHolder();
        // Looks up the header views once per inflated row so later binds reuse them; the layout
        // must contain these ids.
        holder.title = (TextView) v.findViewById(ViewIds.regionTitle);
        holder.flag = (ImageView) v.findViewById(ViewIds.regionFlag);
        holder.arrow = (ImageView) v.findViewById(ViewIds.regionArrow);
        return holder;
    }

    @Override
    public ChildViewHolder createChildHolder(View v) {

        ChildViewHolder holder = new ChildViewHolder();
        // Child rows share the title and flag ids with the header layout and add the ping text and
        // signal views.
        holder.pingText = (TextView) v.findViewById(ViewIds.regionPing);
        holder.title = (TextView) v.findViewById(ViewIds.regionTitle);
        holder.flag = (ImageView) v.findViewById(ViewIds.regionFlag);
        holder.signalView = (SignalStrengthView) v.findViewById(ViewIds.regionSignal);

        return holder;
    }

    /**
     * Organizes server list into country groups
     */
    public void groupServers(List<VPNSupServer> serverList) {

        // Builds a fresh group list on every call, so earlier groups are replaced rather than
        // merged. Servers keep their input order inside a group, regular before VIP. For example,
        // [us, de, us] gives Germany (1 server) and United States (2 servers) after sorting. The
        // sort is stable and ignores case, so the two "Singapore" groups keep their first-seen
        // order.
        List<CountryGroup> countryGroups = new ArrayList<>();

        for (int i = 0; i < serverList.size(); i++) {

            VPNSupServer server = serverList.get(i);

            // If country is enabled
            if (CountryUtils.isCountryEnabled(server.country)) {

                // Find Country by code
                Country country = findCountry(server.country);

                // See if index already exists in list
                int index = indexOfCountry(countryGroups, server.country.toLowerCase());

                // Only countries from the known list are shown
                if (country != null) {

                    // The group is keyed by the table's code, which equals server.country
                    // lowercased, so later servers with the same code find this group.
                    if (index > -1) {
                        // Add server to same country group
                        countryGroups.get(index).addServer(server);

                    } else { // create new country group

                        CountryGroup countryGroup = new CountryGroup(new ArrayList<VPNSupServer>(), country.name, country.code);
                        countryGroup.addServer(server);
                        countryGroups.add(countryGroup);

                    }

                }

            }
        }

        // Sort by Country name
        Collections.sort(countryGroups, (g1, g2) -> g1.getName(g1).compareToIgnoreCase(g2.getName(g2)));

        // Hand the groups to the expandable list
        setGroups(countryGroups);

        // The listener is told before notifyDataSetChanged, so during onServersLoaded the groups
        // are set but the views have not refreshed yet.
        if (listener != null) listener.onServersLoaded();

        notifyDataSetChanged();

    }


    /**
     * Group view holder
     */
    public static class GroupViewHolder extends GroupHolder {

        public TextView title;
        public ImageView flag;
        public ImageView arrow;
    }


    /**
     * Child holder
     */
    public static class ChildViewHolder extends ChildHolder {

        public TextView title;
        public ImageView flag;
        public TextView pingText;
        public SignalStrengthView signalView;

    }

    /**
     * Represents country group model
     */
    public static class CountryGroup implements ExpandableGroup {

        /**
         * The constructor's list is kept, not copied. addServer appends to it, and getChildren
         * returns the same list.
         */
        private List<VPNSupServer> servers;
        private String countryName;
        private String countryCode;

        public CountryGroup(List<VPNSupServer> servers, String countryName, String countryCode) {
            this.servers = servers;
            this.countryName = countryName;
            this.countryCode = countryCode;
        }

        /**
         * Static accessors used by indexOfCountry and by the sort comparator in groupServers.
         */
        static String getCode(CountryGroup countryGroup) {
            return countryGroup.countryCode;
        }

        static String getName(CountryGroup countryGroup) {
            return countryGroup.countryName;
        }

        /**
         * Gives code outside the group access to the private setSignal, updating a row's signal
         * view for the given server.
         */
        static void updateSignal(CountryGroup countryGroup, VPNSupServer serverModel, ChildViewHolder countryHolder) {
            countryGroup.setSignal(serverModel, countryHolder);
        }

        private void setSignal(VPNSupServer serverModel, ChildViewHolder holder) {


            int signal = 0;
            // A finished ping result takes priority over the server's load figure.
            if (serverModel.pingResult != null) {

                signal = serverModel.pingResult.getSignalLevel();
            }  else {

                // Without a ping result, load is parsed as an int, and a non-numeric value throws
                // NumberFormatException. Load 30 gives 70 (100 - load).
                signal = 100 - Integer.parseInt(serverModel.load);
            }

            holder.signalView.setSignalLevel(signal);
        }

        @Override
        public void renderView(Context context, GroupHolder view, boolean isExpanded) {

            // The holder must be the GroupViewHolder made by createGroupHolder, or the cast throws
            // ClassCastException.
            GroupViewHolder holder = (GroupViewHolder) view;
            bindGroup(context, holder, isExpanded);
        }

        @Override
        public void renderChildView(Context context, int childPosition, ChildHolder view) {

            ChildViewHolder holder = (ChildViewHolder) view;
            bindChild(context, childPosition, holder);
        }

        @Override
        public List<VPNSupServer> getChildren() {
            return servers;
        }

        public void addServer(VPNSupServer server) {
            servers.add(server);
        }

        /**
         * Numbers rows from 1 within the country: position 0 of Japan gives "Japan 1". bindChild
         * builds the same text inline.
         */
        public String getChildTitle(int pos) {
            return countryName + " " + (pos + 1);
        }

        public void bindChild(Context context, int childPosition, ChildViewHolder holder) {

            // childPosition must be below the size of servers, or get throws
            // IndexOutOfBoundsException.
            VPNSupServer server = getChildren().get(childPosition);

            holder.title.setText(countryName + " " + (childPosition + 1));
            // Marks whose ping this row shows, for a ping that answers after the row is reused.
            holder.pingText.setTag(server);

            // Shows a load-based level first, so a reused row never keeps the previous server's
            // signal. Load "30" gives 70, and a non-numeric load throws NumberFormatException.
            holder.signalView.setSignalLevel(100 - Integer.parseInt(server.load));

            // Cancels any flag load still pending on this recycled ImageView so an older server's
            // flag cannot land after the new one.
            Glide.with(context).clear(holder.flag);

            // Ping display is enabled only when the remote config string is exactly "yes". With
            // any other value the ping text and pinging are skipped.
            if (FirebaseRemoteConfig.getInstance().getString("show_ping_speed").equals("yes")) {

                // A stored result is shown at once, without pinging again.
                if (server.pingResult != null) {
                    setSignal(server, holder);
                    holder.pingText.setVisibility(View.VISIBLE);
                    holder.pingText.setText(server.pingResult.getText());
                } else {
                    holder.pingText.setVisibility(View.GONE);
                    // The text stays hidden until the ping returns. The callback then updates the
                    // holder captured here, unless the row shows another server by then.
                    server.pingIfNeeded(new Pinger.Callback() {
                        @Override
                        public void onPinged(Pinger.Result ping) {
                            // Checks by identity against the tag set above, so a ping for a server
                            // whose row has been rebound to another server is dropped.
                            if (holder.pingText.getTag() != server) return;
                            CountryGroup.this.setSignal(server, holder);
                            holder.pingText.setVisibility(View.VISIBLE);
                            holder.pingText.setText(ping.getText());
                        }
                    });
                }
            }

            // The flag comes from the server's own country code, which for grouped rows matches
            // the group code ignoring case.
            Glide.with(context)
                    .load(CountryUtils.getFlag(server.country.toLowerCase()))
                    .placeholder(Drawables.flagPlaceholder)
                    .into(holder.flag);
        }

        public void bindGroup(Context context, GroupViewHolder holder, boolean isExpanded) {


            // The title counts servers in the group, for example "Japan (3)".
            holder.title.setText(countryName + " (" + getChildren().size() + ")");

            Glide.with(context).clear(holder.flag);
            Glide.with(context).load(CountryUtils.getFlag(countryCode.toLowerCase())).placeholder(Drawables.flagPlaceholder).into(holder.flag);

            if (isExpanded) {
                // Rotating 180 degrees about the X axis flips the arrow vertically while the group
                // is expanded; 0 restores it.
                holder.arrow.setRotationX(180);
            } else {
                holder.arrow.setRotationX(0);
            }
        }



    }

}
