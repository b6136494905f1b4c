/*
 * Fills a spinner with one row per server. loadServers reads only the "servers" array from the
 * config, and addServers keeps the servers whose country is supported and listed in COUNTRIES. The
 * main thread then replaces the adapter items, notifies the listener and refreshes the views. Both
 * the closed spinner and its drop-down bind rows through getRowView. Each row shows the server's
 * country_name, its flag and a signal level derived from load.
 */
package com.valtavo.power.vpnspeed;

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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.powervpn.R;
import com.valtavo.power.Utils;
import com.valtavo.power.VPNServerListRegionAdapter;
import com.valtavo.power.onServerListLoaded;

import eo.view.signalstrength.SignalStrengthView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VPNSpeedRegionAdapter extends VPNServerListRegionAdapter {
    /**
     * Used only as a filter in addServers. Row titles come from each server's country_name, so the
     * name field here does not appear in rows.
     */
    public static CountryEntry[] COUNTRIES = {
            new CountryEntry("us", "United States"),
            new CountryEntry("gb", "United Kingdom"),
            new CountryEntry("ca", "Canada"),
            new CountryEntry("jp", "Japan"),
            new CountryEntry("de", "Germany"),
            new CountryEntry("hk", "Hong Kong"),
            new CountryEntry("sg", "Singapore"),
            new CountryEntry("nl", "Netherlands"),
            new CountryEntry("fr", "France"),
            new CountryEntry("ru", "Russia"),
            new CountryEntry("au", "Australia"),
            new CountryEntry("id", "Indonesia"),
            new CountryEntry("it", "Italy"),
            new CountryEntry("pl", "Poland"),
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
     * Kept for inflating rows and for Glide requests.
     */
    Context context;
    VPNSpeedAPI api;
    onServerListLoaded listener;

    public VPNSpeedRegionAdapter(Context context, onServerListLoaded listener) {
        super(context, R.layout.region_spinner_row);
        this.context = context;
        api = new VPNSpeedAPI(context);
        this.listener = listener;
    }

    @Override
    public void reload() {
        loadServers();
    }

    /**
     * Reuses a given view and the RowHolder stored in its tag. Otherwise it inflates
     * region_spinner_row and stores a new holder in the tag. The signal is 100 minus load, so load
     * "25" gives 75. load must parse as a decimal integer or parseInt throws.
     */
    public View getRowView(int position, View view, ViewGroup parent) {
        RowHolder holder;
        if (view != null) {
            holder = (RowHolder) view.getTag();
        } else {
            view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.region_spinner_row, parent, false);
            holder = new RowHolder();
            holder.title = view.findViewById(R.id.regionSpinnerRowText);
            holder.flag = view.findViewById(R.id.regionSpinnerRowImage);
            holder.signal = view.findViewById(R.id.signal_strength);
            view.setTag(holder);
        }
        // The cast relies on the items being VPNSpeedServer objects, as addServers adds them.
        VPNSpeedServer server = (VPNSpeedServer) getItem(position);
        holder.title.setText(server.country_name);
        holder.signal.setSignalLevel(100 - Integer.parseInt(server.load));
        // Cancels any pending flag load on a reused view before starting the new one.
        Glide.with(this.context).clear(holder.flag);
        Glide.with(this.context)
                .load(Utils.getIMGUrl(server.country.toLowerCase()))
                .placeholder(R.drawable.any_server_icon)
                .into(holder.flag);
        return view;
    }

    /**
     * Case-insensitive match; returns null for an unknown code. code must be non-null.
     */
    public CountryEntry findCountry(String code) {
        for (CountryEntry countryEntry : COUNTRIES) {
            if (countryEntry.code.toLowerCase().equals(code.toLowerCase())) {
                return countryEntry;
            }
        }
        return null;
    }

    /**
     * Only the "servers" array is read here. A missing key throws, is logged, and the listener is
     * told the load failed.
     */
    public void loadServers() {
        api.getServerConfigs(new VPNSpeedAPI.ConfigCallback() {
            @Override
            public void onConfig(JSONObject config) {
                try {
                    final List<VPNSpeedServer> servers = new Gson()
                            .fromJson(config.getJSONArray("servers").toString(), new TypeToken<List<VPNSpeedServer>>() {
                    }.getType());
                    // addServers changes the adapter items, so it is posted to the main looper.
                    // The failure path calls onFailed directly on the callback's thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            addServers(servers);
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
     * Replaces the items, keeping the input order. Drops servers whose country is unsupported or
     * not in COUNTRIES (case-insensitive). An empty list leaves the adapter empty.
     */
    public void addServers(List<VPNSpeedServer> servers) {
        List<VPNSpeedServer> listed = new ArrayList<>();
        for (int i = 0; i < servers.size(); i++) {
            VPNSpeedServer server = servers.get(i);
            if (Utils.isCountrySupported(server.country) && findCountry(server.country) != null) {
                listed.add(server);
            }
        }
        clear();
        addAll(listed);
        // The listener hears onLoaded after the items are replaced but before notifyDataSetChanged
        // redraws the rows.
        if (listener != null) {
            listener.onLoaded();
        }
        notifyDataSetChanged();
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup viewGroup) {
        return getRowView(position, view, viewGroup);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        return getRowView(position, view, viewGroup);
    }

    private static class RowHolder {
        public ImageView flag;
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
}
