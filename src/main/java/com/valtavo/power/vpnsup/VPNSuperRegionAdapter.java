/*
 * Loads the VPN server list into a flat spinner adapter with one row per server. loadServers
 * fetches the list through ServerApi, appends the VIP entries after the regular ones, and posts
 * filterServers to the main looper. filterServers keeps servers whose country is supported and
 * listed in the countries table, replaces the adapter contents in fetched order, tells the
 * listener, and refreshes. getView and getDropDownView both render rows through getRowView, so the
 * closed spinner and its dropdown look the same.
 */
package com.valtavo.power.vpnsup;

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
import com.valtavo.power.proto4.VPNSupServer;

import eo.view.signalstrength.SignalStrengthView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VPNSuperRegionAdapter extends VPNServerListRegionAdapter {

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
     * Used only as a membership check in filterServers: a server is kept if its code appears here.
     * Row titles come from the server's own country_name, not from these names.
     */
    public static Country[] countries = {
            new Country("us", "United States"),
            new Country("gb", "United Kingdom"),
            new Country("ca", "Canada"),
            new Country("jp", "Japan"),
            new Country("de", "Germany"),
            new Country("hk", "Hong Kong"),
            new Country("sg", "Singapore"),
            new Country("nl", "Netherlands"),
            new Country("fr", "France"),
            new Country("ru", "Russia"),
            new Country("au", "Australia"),
            new Country("id", "Indonesia"),
            new Country("it", "Italy"),
            new Country("pl", "Poland"),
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

    ServerApi serverApi;
    /**
     * Used to inflate rows and as the Glide context.
     */
    Context context;
    onServerListLoaded listener;

    public VPNSuperRegionAdapter(Context context, onServerListLoaded listener) {
        super(context, R.layout.region_spinner_row);
        this.context = context;
        serverApi = new ServerApi();
        this.listener = listener;
    }

    @Override
    public void reload() {
        loadServers();
    }


    /**
     * Row view for region item
     */
    public View getRowView(int pos, View convertView, ViewGroup parent) {

        // Reuses the holder stored in a recycled view's tag. Only a newly inflated view looks up
        // its child views.
        ViewHolder holder = null;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(
                    R.layout.region_spinner_row, parent, false);

            holder = new ViewHolder();
            holder.title = convertView.findViewById(R.id.regionSpinnerRowText);
            holder.flag = convertView.findViewById(R.id.regionSpinnerRowImage);
            holder.signalView = convertView.findViewById(R.id.signal_strength);

            convertView.setTag(holder);
        }

        // Items are the VPNSupServer objects added by filterServers, so the cast matches what
        // addAll put in.
        VPNSupServer serverModel = (VPNSupServer) getItem(pos);

        // Serializes the whole server to JSON on every row bind.
        Log.d("PowerVPN", "server is : " + new Gson().toJson(serverModel));

        holder.title.setText(serverModel.country_name);

        // Load "30" gives signal level 70; a non-numeric load throws NumberFormatException while
        // rendering the row.
        holder.signalView.setSignalLevel(100 - Integer.parseInt(serverModel.load));

        // Cancels a pending flag load on the recycled ImageView before starting the one for this
        // row.
        Glide.with(context).clear(holder.flag);
        Glide.with(context)
                .load(Utils.getIMGUrl(serverModel.country.toLowerCase()))
                .placeholder(R.drawable.any_server_icon)
                .into(holder.flag);

        return convertView;
    }


    /**
     * Find matching country by country code
     *
     * @param countryCode Code
     * @return Country object or null if not found.
     */
    public Country findCountry(String countryCode) {

        // Case-insensitive linear scan returning the first match; a null countryCode throws
        // NullPointerException.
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


                    // A missing "servers" or "vip_servers" key throws, and the catch reports
                    // onFailed instead of loading a partial list.
                    final List<VPNSupServer> serverList = new Gson().fromJson(response.getJSONArray("servers").toString(), new TypeToken<List<VPNSupServer>>() {
                    }.getType());

                    List<VPNSupServer> vipServerList = new Gson().fromJson(response.getJSONArray("vip_servers").toString(), new TypeToken<List<VPNSupServer>>() {
                    }.getType());

                    serverList.addAll(vipServerList);



                    // Adapter contents change only on the main thread. Exceptions later inside
                    // filterServers are outside the try above.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            filterServers(serverList);
                        }
                    });

                } catch (Exception e) {
                    // Parse errors are logged and reported as a failed load.
                    Log.d("HiteVPN", "err", e);
                    if (listener != null) listener.onFailed();
                }
            }

            @Override
            public void onFailure() {
                if (listener != null) listener.onFailed();
            }

        });


    }

    public void filterServers(List<VPNSupServer> serverList) {

        // Both checks must pass: [us, pl, xx] keeps us and pl only if the country is supported,
        // and drops xx because it is not in the table.
        ArrayList<VPNSupServer> serverModels = new ArrayList<>();

        // Keep only servers of enabled, known countries
        for (int i = 0; i < serverList.size(); i++) {

            VPNSupServer serverModel = serverList.get(i);

            // If country is enabled
            if (Utils.isCountrySupported(serverModel.country)) {

                Country country = findCountry(serverModel.country);

                if (country != null) {  serverModels.add(serverModel); }
            }

        }

        // Replace the adapter's servers
        clear();
        addAll(serverModels);
        // The listener runs after the new items are added but before notifyDataSetChanged.
        if (listener != null) listener.onLoaded();

        notifyDataSetChanged();

    }

    /**
     * Shares getRowView with getView, so dropdown entries use the same row layout and recycling.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getRowView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getRowView(position, convertView, parent);
    }

    private static class ViewHolder {

        public TextView title;
        public ImageView flag;
        public SignalStrengthView signalView;
    }
}
