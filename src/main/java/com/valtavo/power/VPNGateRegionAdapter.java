package com.valtavo.power;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.powervpn.R;
import com.valtavo.power.base.BaseExpandableChildViewHolder;
import com.valtavo.power.base.BaseExpandableParentViewHolder;
import com.valtavo.power.vpngate.Country;
import com.valtavo.power.vpngate.Server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the countries of the VPN Gate server list, each with its servers, in the order the list
 * first names them. The list is VPN Gate's CSV: one server a row, lines starting with '*' or '#'
 * are markers and the header.
 */
public class VPNGateRegionAdapter extends VPNServerListRegionAdapter<Country> {
    private final Context m_context;
    private final onServerListLoaded listener;

    public VPNGateRegionAdapter(Context context, onServerListLoaded listener) {
        super(context, R.layout.region_spinner_parent);
        m_context = context;
        this.listener = listener;
    }

    /**
     * Fetches the list off the main thread and puts its countries in place on the main thread.
     */
    public void load() {
        new Thread(() -> {
            try {
                final List<Country> countries = groupByCountry(new String(Utils.fetch("vpngate/list.csv", null), StandardCharsets.UTF_8));
                new Handler(Looper.getMainLooper()).post(() -> {
                    clear();
                    addAll(countries);
                    if (listener != null) listener.onLoaded();
                });
            } catch (Exception e) {
                if (listener != null) listener.onFailed();
            }
        }).start();
    }

    @Override
    public void reload() {
        load();
    }

    /**
     * Columns: HostName, IP, Score, Ping, Speed, CountryLong, CountryShort, NumVpnSessions, Uptime,
     * TotalUsers, TotalTraffic, LogType, Operator, Message, OpenVPN_ConfigData_Base64. Rows of an
     * unsupported country are dropped.
     */
    private static List<Country> groupByCountry(String csv) {
        Map<String, Country> countries = new LinkedHashMap<>();
        for (String line : csv.split("\r?\n")) {
            String[] columns = line.split(",");
            if (line.startsWith("*") || line.startsWith("#") || columns.length < 15 || !Utils.isCountrySupported(columns[6])) continue;
            Server server = new Server();
            server.hostName = columns[0];
            server.ip = columns[1];
            server.countryLong = columns[5];
            server.countryShort = columns[6];
            server.openVpnConfig = columns[14];
            Country country = countries.get(server.countryShort);
            if (country == null) {
                country = new Country(server.countryLong, server.countryShort, Utils.getIMGUrl(server.countryShort.toLowerCase()));
                countries.put(server.countryShort, country);
            }
            country.addServer(server);
        }
        return new ArrayList<>(countries.values());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(m_context).inflate(R.layout.region_spinner_parent, parent, false);
            CountryHolder holder = new CountryHolder();
            holder.title = convertView.findViewById(R.id.regionSpinnerRowText);
            holder.flag = convertView.findViewById(R.id.regionSpinnerRowImage);
            holder.arrow = convertView.findViewById(R.id.show_servers_caret);
            convertView.setTag(holder);
        }
        // The country draws its row as a group row: "Japan (3)" with its flag.
        getItem(position).renderView(m_context, (CountryHolder) convertView.getTag(), false);
        return convertView;
    }

    /**
     * Row of a country: its name, its flag and the caret.
     */
    public static class CountryHolder extends BaseExpandableParentViewHolder {
        public TextView title;
        public ImageView flag;
        public ImageView arrow;
    }

    /**
     * Row of one of a country's servers: its name, its ping and the flag.
     */
    public static class ServerHolder extends BaseExpandableChildViewHolder {
        public TextView title;
        public TextView ping;
        public ImageView flag;
    }
}
