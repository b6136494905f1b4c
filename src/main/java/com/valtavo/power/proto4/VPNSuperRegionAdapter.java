/*
 * Supplies the spinner that lists VPN servers by country, showing a name, a flag and a signal
 * level for each. loadServers fetches JSON, parses the "servers" and "vip_servers" arrays into
 * VPNSupServer objects, and hands the combined list to setServers on the main thread. setServers
 * keeps only servers whose country has a flag and appears in COUNTRIES, replaces the adapter's
 * items, then reports onLoaded. A fetch or parse failure reports onFailed instead. The collapsed
 * spinner and its dropdown rows are drawn by the same bindView, which reuses rows through a
 * ViewHolder stored as the view tag.
 */
package com.valtavo.power.proto4;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;

import eo.view.signalstrength.SignalStrengthView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import unnamed.BaseRegionAdapter;
import unnamed.CountryFlags;
import unnamed.DrawableIds;
import unnamed.ImageRequestBuilder;
import unnamed.JsonConverter;
import unnamed.LayoutIds;
import unnamed.RegionLoadListener;
import unnamed.ViewIds;

public class VPNSuperRegionAdapter extends BaseRegionAdapter {
    public Context ctx;
    public ServerListClient serverLoader;
    public RegionLoadListener listener;

    @Override
    public void reload() {
        loadServers();
    }

    public static class ViewHolder {
        public TextView nameView;
        public ImageView flagView;
        public SignalStrengthView signalView;
    }

    public static class Country {
        public String code;
        public String name;

        public Country(String code, String name) {
            this.code = code;
            this.name = name;
        }
    }

    /**
     * The allow-list used by setServers; a server's country code must match one of these codes,
     * ignoring case.
     */
    public static Country[] COUNTRIES = new Country[]{
            new Country("", "United States"),
            new Country("", "United Kingdom"),
            new Country("", "Canada"),
            new Country("", "Japan"),
            new Country("", "Germany"),
            new Country("", "Hong Kong"),
            new Country("", "Singapore"),
            new Country("", "Netherlands"),
            new Country("", "France"),
            new Country("", "Russia"),
            new Country("", "Australia"),
            new Country("", "Indonesia"),
            new Country("", "Italy"),
            new Country("", "Poland"),
            new Country("", "Switzerland"),
            new Country("", "Ukraine"),
            new Country("", "Turkey"),
            new Country("", "India"),
            new Country("", "Ireland"),
            new Country("", "Sweden"),
            new Country("", "Taiwan"),
            new Country("", "Vietnam"),
            new Country("", "Mexico"),
            new Country("", "Czech Republic"),
            new Country("", "United Arab Emirates"),
            new Country("", "Spain"),
            new Country("", "Brazil"),
            new Country("", "Denmark"),
            new Country("", "Thailand"),
            new Country("", "Philippines")
    };

    public VPNSuperRegionAdapter(Context context, RegionLoadListener listener) {
        super(context, LayoutIds.region_spinner_item);
        ctx = context;
        serverLoader = new ServerListClient();
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent);
    }

    public View bindView(int position, View convertView, ViewGroup parent) {
        final View view;
        final ViewHolder holder;
        // A recycled row already carries the holder set when it was inflated, so the findViewById
        // lookups are skipped.
        if (convertView != null) {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        } else {
            view = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutIds.region_row, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) view.findViewById(ViewIds.region_name);
            holder.flagView = (ImageView) view.findViewById(ViewIds.region_flag);
            holder.signalView = (SignalStrengthView) view.findViewById(ViewIds.region_signal);
            view.setTag(holder);
        }

        VPNSupServer server = (VPNSupServer) getItem(position);
        Log.d("PowerVPN", "server is : " + server.host);
        holder.nameView.setText(server.country_name);
        // load must parse as an integer or this throws; a load of "35" shows signal level 65.
        holder.signalView.setSignalLevel(100 - Integer.parseInt(server.load));
        // Cancels any pending flag load on a recycled row so the previous server's flag cannot
        // arrive after the new one.
        Glide.with(ctx).clear(holder.flagView);
        ((ImageRequestBuilder) Glide.with(ctx).load(CountryFlags.flagFor(server.country.toLowerCase())).Z(DrawableIds.flag_placeholder)).into(holder.flagView);

        return view;
    }

    public Country findCountry(String code) {
        for (Country country : COUNTRIES) {
            // Comparison ignores case; a null code throws here.
            if (country.code.toLowerCase().equals(code.toLowerCase())) {
                return country;
            }
        }
        return null;
    }

    public void loadServers() {
        ServerListClient.fetchServers(new ServerListClient.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // A missing "servers" or "vip_servers" key throws JSONException, which goes to
                    // onFailed; VIP entries are appended after the regular ones, keeping that
                    // order.
                    final List servers = (List) new JsonConverter().fromJson(json.getJSONArray("servers").toString(), new TypeToken<List<VPNSupServer>>() {
                    }.getType());
                    servers.addAll((List) new JsonConverter().fromJson(json.getJSONArray("vip_servers").toString(), new TypeToken<List<VPNSupServer>>() {
                    }.getType()));
                    // The adapter is changed on the main thread whichever thread the callback runs
                    // on.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            setServers(servers);
                        }
                    });
                } catch (Exception e) {
                    // A parse failure never reaches setServers, so the previous items stay shown.
                    Log.d("", "err", e);
                    if (listener != null) {
                        listener.onFailed();
                    }
                }
            }

            @Override
            public void onFailure() {
                if (listener != null) {
                    listener.onFailed();
                }
            }
        });
    }

    /**
     * Filters, replaces the items, and calls onLoaded before notifyDataSetChanged, so the listener
     * sees the new count. An empty or fully filtered list still triggers onLoaded with no items.
     */
    public void setServers(List servers) {
        List newItems = new ArrayList();
        for (int i = 0; i < servers.size(); i++) {
            VPNSupServer server = (VPNSupServer) servers.get(i);
            // Servers failing either check are dropped silently; a null country throws in
            // findCountry.
            if (CountryFlags.isAvailable(server.country) && findCountry(server.country) != null) {
                newItems.add(server);
            }

        }
        clear();
        addAll(newItems);
        if (listener != null) {
            listener.onLoaded();
        }
        notifyDataSetChanged();
    }
}
