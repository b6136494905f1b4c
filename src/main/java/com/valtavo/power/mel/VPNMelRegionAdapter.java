/*
 * Fills a spinner with VPN servers fetched from the server API; each row shows a server's country
 * name and an image loaded from a URL built from its lowercase country code. The constructor calls
 * reload, which clears the list and starts loadServers. The API callback copies each location's
 * iso_code and desc onto its servers, flattens all servers into one list and posts setServers to
 * the main thread. setServers keeps only servers whose country code matches the static regions
 * table ignoring case, sorts them by country name, adds them, tells the listener and refreshes the
 * spinner. A failed load only calls the listener's onFailed.
 */
package com.valtavo.power.mel;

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
import com.powervpn.R;
import com.valtavo.power.Utils;
import com.valtavo.power.VPNServerListRegionAdapter;
import com.valtavo.power.onServerListLoaded;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VPNMelRegionAdapter extends VPNServerListRegionAdapter<MelServerLocations.MelServer> {
    onServerListLoaded listener;
    /**
     * Used to inflate rows, to start Glide requests and to call the server API.
     */
    Context m_context;

    public VPNMelRegionAdapter(Context context, onServerListLoaded listener) {
        super(context, R.layout.region_spinner_row);
        m_context = context;
        this.listener = listener;

        // reload runs last in the constructor, after listener is assigned, so the listener can
        // receive the result.
        reload();
    }

    static int compareCountryNames(MelServerLocations.MelServer lhs, MelServerLocations.MelServer rhs) {
        return lhs.country_name.compareToIgnoreCase(rhs.country_name);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if(convertView != null) {
            // A recycled row carries the holder set below, so findViewById runs only when a row is
            // first inflated.
            holder = (ViewHolder) convertView.getTag();
        } else {
            LayoutInflater inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated against parent without attaching it, so the row keeps its XML layout
            // params.
            convertView = inflater.inflate(R.layout.region_spinner_row, parent, false);

            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.regionSpinnerRowText);
            holder.icon = convertView.findViewById(R.id.regionSpinnerRowImage);

            convertView.setTag(holder);
        }

        MelServerLocations.MelServer server = getItem(position);

        holder.name.setText(server.country_name);

        // Cancels any request still bound to a recycled ImageView before starting this row's
        // image; the placeholder shows until the image arrives.
        Glide.with(m_context).clear(holder.icon);
        Glide.with(m_context).load(Utils.getIMGUrl(server.country_code.toLowerCase())).placeholder(R.drawable.any_server_icon).into(holder.icon);

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The open drop-down list and the closed spinner use the same row layout.
        return getCustomView(position, convertView, parent);
    }

    public VPNRegion getRegion(String regionId) {
        for (VPNRegion region: regions) {
            // Linear match on code ignoring case, e.g. "DE" matches "de", while "ru" matches
            // nothing and returns null; a null regionId throws.
            if (region.code.toLowerCase().equals(regionId.toLowerCase())) return region;
        }

        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public void loadServers() {
        MelAPI.getServerList(m_context, new MelAPI.onServerListLoadedListener() {
            @Override
            public void onServerListFailed() {
                if (listener != null) listener.onFailed();
            }

            @Override
            public void onServerListLoaded(List<MelServerLocations> locations) {
                Log.d("PowerVPN", "loaded data");

                final List<MelServerLocations.MelServer> serverLocations = new ArrayList<>();

                for (int i = 0; i < locations.size(); i++) {
                    MelServerLocations location = locations.get(i);
                    for (int k = 0; k < location.servers.size(); k++) {
                        // Each server takes its location's iso_code and desc, which filtering,
                        // sorting and the row text all read later.
                        location.servers.get(k).country_code = location.iso_code;
                        location.servers.get(k).country_name = location.desc;
                    }
                    serverLocations.addAll(location.servers);
                }

                // setServers is posted to the main looper because it changes adapter data and
                // calls notifyDataSetChanged, which must run on the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        setServers(serverLocations);
                    }
                });
            }
        });
    }

    @Override
    public void reload() {
        // Empties the list first, so the spinner shows nothing until setServers adds the newly
        // loaded servers.
        clear();
        loadServers();
    }

    public void setServers(List<MelServerLocations.MelServer> servers) {
        List<MelServerLocations.MelServer> vpnServerList = new ArrayList<>();
        for (int i = 0; i < servers.size(); i++) {
            MelServerLocations.MelServer server = servers.get(i);
            VPNRegion region = getRegion(server.country_code);

            // Drops servers whose country is not in regions, e.g. "US" is kept through "us" but
            // "ru" is skipped.
            if (region == null) continue;
            vpnServerList.add(server);
        }

        // Sorting ignores case, so "canada" comes before "France"; Collections.sort is stable, so
        // servers of one country keep their API order.
        Collections.sort(vpnServerList, (o1, o2) -> compareCountryNames(o1, o2));
        addAll(vpnServerList);
        // onLoaded runs before notifyDataSetChanged, so the listener is called before the spinner
        // refreshes.
        if (listener != null) listener.onLoaded();
        notifyDataSetChanged();
    }

    /**
     * Whitelist of countries: only servers whose code appears here reach the spinner. The array is
     * public, static and mutable, so every adapter instance shares it.
     */
    public static VPNRegion regions[] = {
        new VPNRegion("us", "United States"),
        new VPNRegion("gb", "United Kingdom"),
        new VPNRegion("ca", "Canada"),
        new VPNRegion("jp", "Japan"),
        new VPNRegion("de", "Germany"),
        new VPNRegion("hk", "Hong Kong"),
        new VPNRegion("sg", "Singapore"),
        new VPNRegion("nl", "Netherlands"),
        new VPNRegion("fr", "France"),
        new VPNRegion("pl", "Poland"),
        new VPNRegion("au", "Australia"),
        new VPNRegion("es", "Spain"),
        new VPNRegion("kr", "Korea"),
        new VPNRegion("it", "Italy"),
        new VPNRegion("ch", "Switzerland"),
        new VPNRegion("in", "India"),
        new VPNRegion("br", "Brazil")
    };

    private static class ViewHolder {
        public TextView name;
        public ImageView icon;
    }

    public static class VPNRegion {
        VPNRegion(String vpnCode, String vpnName) {
            code = vpnCode;
            name = vpnName;
        }

        /**
         * True only when name is exactly "Any"; none of the entries in regions has that name.
         */
        public boolean isRegionAny() {
            return name.equals("Any");
        }

        String code;
        String name = "";

    }
}
