/*
 * Loads the server configuration, combines the standard and VIP server lists, and groups the
 * servers into one expandable parent per country, sorted by display name. The asynchronous config
 * callback hands the parsed list to the main thread, where groupServersByCountry builds
 * CountryGroup parents, passes them to the base adapter with setData, notifies the listener and
 * refreshes the views. Each CountryGroup binds its own header row (name with child count, flag,
 * caret) and its child rows (numbered title, signal level, optional ping label). The COUNTRIES
 * table decides which servers are kept and what each group is called. The listener is notified of
 * success or failure.
 */
package com.valtavo.power.vpnspeed;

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
import com.powervpn.R;
import com.valtavo.power.Utils;
import com.valtavo.power.base.BaseExpandableChildViewHolder;
import com.valtavo.power.base.BaseExpandableParentViewHolder;
import com.valtavo.power.base.ExpandableVPNServerListRegionAdapter;
import com.valtavo.power.base.Parent;
import com.valtavo.power.base.Pingable;
import com.valtavo.power.onServerListLoaded;

import eo.view.signalstrength.SignalStrengthView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class ExpandableVPNSpeedRegionAdapter extends ExpandableVPNServerListRegionAdapter {
    /**
     * Maps lowercase country codes to display names and is searched linearly by findRegion. The
     * codes "sg" and "sg_fi" share the name "Singapore", so servers with those codes form two
     * separate groups, both titled Singapore.
     */
    public static CountryEntry[] COUNTRIES = {
            new CountryEntry("us", "United States"),
            new CountryEntry("gb", "United Kingdom"),
            new CountryEntry("ca", "Canada"),
            new CountryEntry("jp", "Japan"),
            new CountryEntry("de", "Germany"),
            new CountryEntry("hk", "Hong Kong"),
            new CountryEntry("sg", "Singapore"),
            new CountryEntry("sg_fi", "Singapore"),
            new CountryEntry("nl", "Netherlands"),
            new CountryEntry("fr", "France"),
            new CountryEntry("ru", "Russia"),
            new CountryEntry("au", "Australia"),
            new CountryEntry("id", "Indonesia"),
            new CountryEntry("it", "Italy"),
            new CountryEntry("ch", "Switzerland"),
            new CountryEntry("ua", "Ukraine"),
            new CountryEntry("tr", "Turkey"),
            new CountryEntry("in", "India"),
            new CountryEntry("ie", "Ireland"),
            new CountryEntry("se", "Sweden"),
            new CountryEntry("tw", "Taiwan"),
            new CountryEntry("vn", "Vietnam"),
            new CountryEntry("mx", "Mexico"),
            new CountryEntry("cz", "Czech Republic"),
            new CountryEntry("ae", "United Arab Emirates"),
            new CountryEntry("es", "Spain"),
            new CountryEntry("br", "Brazil"),
            new CountryEntry("dk", "Denmark"),
            new CountryEntry("th", "Thailand"),
            new CountryEntry("ph", "Philippines"),
    };
    /**
     * Created once in the constructor and reused by every loadServers call.
     */
    VPNSpeedAPI api;
    /**
     * May be null; every notification below checks it first.
     */
    onServerListLoaded listener;

    public ExpandableVPNSpeedRegionAdapter(Context context, onServerListLoaded listener) {
        super(context);
        this.listener = listener;
        this.api = new VPNSpeedAPI(context);
    }

    /**
     * Matches each group's stored code exactly against the code passed in. The caller lowercases
     * the server's code and every code in COUNTRIES is lowercase, so "US" finds the "us" group.
     * Returns -1 when no group matches, which the caller treats as a new country. Each element is
     * cast to CountryGroup, so the list must hold only those.
     */
    private static int indexOfCountry(List<Parent> groups, String code) {
        for (int i = 0; i < groups.size(); i++) {
            if (CountryGroup.getCountryCode((CountryGroup) groups.get(i)).equals(code)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected int getChildLayout() {
        return R.layout.region_spinner_child_premium;
    }

    /**
     * Starts a new asynchronous load; the current groups stay on screen until
     * groupServersByCountry replaces them.
     */
    @Override
    public void reload() {
        loadServers();
    }

    /**
     * Case-insensitive lookup that returns null for an unknown code. code must be non-null.
     */
    public CountryEntry findRegion(String code) {
        for (CountryEntry countryEntry : COUNTRIES) {
            if (countryEntry.code.toLowerCase().equals(code.toLowerCase())) {
                return countryEntry;
            }
        }
        return null;
    }

    /**
     * Reads both "servers" and "vip_servers". If either key is missing, getJSONArray throws and
     * the exception is caught and logged, so no groups are set and the listener is told the load
     * failed.
     */
    public void loadServers() {
        this.api.getServerConfigs(new VPNSpeedAPI.ConfigCallback() {
            @Override
            public void onConfig(JSONObject config) {
                try {
                    // Each JSON array is turned back into a string and parsed by Gson. VIP servers
                    // are appended after the standard ones, so within a country the standard
                    // servers get the lower child numbers.
                    final List<VPNSpeedServer> servers = new Gson()
                            .fromJson(config.getJSONArray("servers").toString(), new TypeToken<List<VPNSpeedServer>>() {
                    }.getType());
                    servers.addAll(new Gson()
                            .fromJson(config.getJSONArray("vip_servers").toString(), new TypeToken<List<VPNSpeedServer>>() {
                    }.getType()));
                    // The grouping is posted to the main looper because it replaces adapter data
                    // and refreshes views. The failure path below calls onFailed directly on
                    // whichever thread ran the callback.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            groupServersByCountry(servers);
                        }
                    });
                } catch (Exception e) {
                    Log.d("HiteVPN", "err", e);
                    if (listener != null) {
                        listener.onFailed();
                    }
                }
            }
        });
    }

    /**
     * The group and child layouts share the ids regionSpinnerRowText and regionSpinnerRowImage, so
     * both holders look them up by the same ids.
     */
    @Override
    public GroupHolder onCreateParentViewHolder(View view) {
        GroupHolder groupHolder = new GroupHolder();
        groupHolder.title = view.findViewById(R.id.regionSpinnerRowText);
        groupHolder.icon = view.findViewById(R.id.regionSpinnerRowImage);
        groupHolder.arrow = view.findViewById(R.id.show_servers_caret);
        return groupHolder;
    }

    @Override
    public ChildHolder onCreateViewHolder(View view) {
        ChildHolder childHolder = new ChildHolder();
        childHolder.title = view.findViewById(R.id.regionSpinnerRowText);
        childHolder.flag = view.findViewById(R.id.regionSpinnerRowImage);
        childHolder.ping = view.findViewById(R.id.ping_text);
        childHolder.signal = view.findViewById(R.id.signal_strength);
        return childHolder;
    }

    /**
     * Works in a single pass over the list. A server is kept only if Utils.isCountrySupported
     * accepts its country and findRegion finds it. It then joins the group for its lowercased
     * code, and that group is created the first time the code appears. Servers keep their input
     * order inside a group. This must run on the main thread.
     */
    public void groupServersByCountry(List<VPNSpeedServer> servers) {
        List<Parent> groups = new ArrayList<>();
        for (int i = 0; i < servers.size(); i++) {
            VPNSpeedServer server = servers.get(i);
            if (Utils.isCountrySupported(server.country)) {
                CountryEntry region = findRegion(server.country);
                int groupIndex = indexOfCountry(groups, server.country.toLowerCase());
                if (region != null) {
                    if (groupIndex > -1) {
                        ((CountryGroup) groups.get(groupIndex)).addServer(server);
                    } else {
                        // The name and code come from the COUNTRIES entry, not the server, so the
                        // group header's flag uses the table's code.
                        CountryGroup countryGroup = new CountryGroup(new ArrayList<>(), region.name, region.code);
                        countryGroup.addServer(server);
                        groups.add(countryGroup);
                    }
                }
            }
        }
        // Sorts by display name, ignoring case. Collections.sort is stable, so the two Singapore
        // groups keep the order in which their first servers appeared.
        Collections.sort(groups, new Comparator<Parent>() {
            public int compare(Parent group1, Parent group2) {
                return CountryGroup.getCountryName((CountryGroup) group1)
                        .compareToIgnoreCase(CountryGroup.getCountryName((CountryGroup) group2));
            }
        });
        // The listener hears onLoaded after the data is set but before notifyDataSetChanged
        // redraws the list.
        setData(groups);
        if (listener != null) {
            listener.onLoaded();
        }
        notifyDataSetChanged();
    }

    public static class ChildHolder extends BaseExpandableChildViewHolder {
        public ImageView flag;
        public TextView ping;
        public SignalStrengthView signal;
        public TextView title;
    }

    public static class CountryEntry {
        String code;
        String name;

        CountryEntry(String code, String name) {
            this.code = code;
            this.name = name;
        }
    }

    /**
     * One expandable parent per country. The children list is the one passed in, and addServer
     * adds to it, so the caller must pass a mutable list.
     */
    public static class CountryGroup implements Parent {
        private String countryCode;
        private String countryName;
        private List<VPNSpeedServer> children;

        public CountryGroup(List<VPNSpeedServer> children, String countryName, String countryCode) {
            this.children = children;
            this.countryName = countryName;
            this.countryCode = countryCode;
        }

        static String getCountryCode(CountryGroup group) {
            return group.countryCode;
        }

        static String getCountryName(CountryGroup group) {
            return group.countryName;
        }

        /**
         * A static route into updateSignalStrength, used by the ping callback in bindChildView.
         */
        static void updateSignal(CountryGroup group, VPNSpeedServer server, ChildHolder holder) {
            group.updateSignalStrength(server, holder);
        }

        /**
         * Uses the ping result when present. Otherwise the level comes from load, which must parse
         * as a decimal integer or parseInt throws. Example: load 30 gives 100 - 30 = 70, and load
         * 60 gives 40.
         */
        private void updateSignalStrength(VPNSpeedServer server, ChildHolder holder) {
            SignalStrengthView signalView = holder.signal;
            int level;
            if (server.pingResult != null) {
                level = server.pingResult.getSignalLevel();
            } else {
                // No ping yet: derive the level from the server load
                level = 100 - Integer.parseInt(server.load);
            }
            signalView.setSignalLevel(level);
        }

        public void addServer(VPNSpeedServer server) {
            children.add(server);
        }

        /**
         * Numbers children from 1: position 0 in the Japan group gives "Japan 1", the same text
         * bindChildView sets.
         */
        public String childTitle(int position) {
            return countryName + " " + (position + 1);
        }

        /**
         * Sets a numbered title and the signal level, and loads the flag from the server's own
         * lowercased country code. The ping label is handled only when the remote config string
         * "show_ping_speed" equals "yes". For any other value its visibility and text are not set
         * here.
         */
        public void bindChildView(Context context, int pos, ChildHolder holder) {
            VPNSpeedServer server = getChildren().get(pos);
            holder.title.setText(countryName + " " + (pos + 1));
            // Marks whose ping this row shows, for a ping that answers after the row is reused.
            holder.ping.setTag(server);
            updateSignalStrength(server, holder);
            // Cancels any Glide request still pending on this view, so an earlier load cannot land
            // in the row after it is bound to a new server.
            Glide.with(context).clear(holder.flag);
            if (FirebaseRemoteConfig.getInstance().getString("show_ping_speed").equals("yes")) {
                if (server.pingResult != null) {
                    updateSignalStrength(server, holder);
                    holder.ping.setVisibility(View.VISIBLE);
                    holder.ping.setText(server.pingResult.getLabel());
                } else {
                    // The label stays hidden until a ping result arrives. The callback then
                    // refreshes the signal and shows the label, unless the row shows another
                    // server by then.
                    holder.ping.setVisibility(View.GONE);
                    server.pingIfNeeded(new Pingable.Callback() {
                        @Override
                        public void onResult(Pingable.Result result) {
                            // Compares by identity, so only the exact server object tagged during
                            // this bind passes.
                            if (holder.ping.getTag() != server) return;
                            updateSignal(CountryGroup.this, server, holder);
                            holder.ping.setVisibility(View.VISIBLE);
                            holder.ping.setText(result.getLabel());
                        }
                    });
                }
            }
            // Shows any_server_icon while the flag image loads.
            Glide.with(context)
                    .load(Utils.getIMGUrl(server.country.toLowerCase()))
                    .placeholder(R.drawable.any_server_icon)
                    .into(holder.flag);
        }

        /**
         * The title carries the child count, e.g. "Japan (3)" for three servers. The caret is set
         * in both branches, 180 degrees around X when expanded and 0 otherwise, because holder
         * views are reused.
         */
        public void bindGroupView(Context context, GroupHolder holder, boolean isExpanded) {
            holder.title.setText(countryName + " (" + getChildren().size() + ")");
            Glide.with(context).clear(holder.icon);
            Glide.with(context).load(Utils.getIMGUrl(countryCode.toLowerCase())).placeholder(R.drawable.any_server_icon).into(holder.icon);
            if (isExpanded) {
                holder.arrow.setRotationX(180.0f);
                return;
            }
            holder.arrow.setRotationX(0.0f);
        }

        /**
         * Returns the live list, so changes made through it change the group.
         */
        @Override
        public List<VPNSpeedServer> getChildren() {
            return children;
        }

        /**
         * Both render hooks cast the base holders. This relies on onCreateViewHolder and
         * onCreateParentViewHolder creating ChildHolder and GroupHolder.
         */
        @Override
        public void renderChildView(Context context, int childPosition, BaseExpandableChildViewHolder holder) {
            bindChildView(context, childPosition, (ChildHolder) holder);
        }

        @Override
        public void renderView(Context context, BaseExpandableParentViewHolder holder, boolean isExpanded) {
            bindGroupView(context, (GroupHolder) holder, isExpanded);
        }
    }

    public static class GroupHolder extends BaseExpandableParentViewHolder {
        public ImageView arrow;
        public ImageView icon;
        public TextView title;
    }
}
