/*
 * Models one country in an expandable list, holding its name, code, optional flag URL and a list
 * of Server children, and draws itself and each child into the holders of VPNGateRegionAdapter.
 * renderView fills the group row with title, child count, flag and arrow; renderChildView fills
 * one server row, numbered by position, and shows its ping only when the remote config value
 * "show_ping_gate" is "yes". Before each Glide flag load, any earlier request on the reused image
 * view is cleared.
 */
package com.valtavo.power.vpngate;

import android.content.Context;
import android.view.View;

import com.bumptech.glide.Glide;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.powervpn.R;
import com.valtavo.power.VPNGateRegionAdapter.CountryHolder;
import com.valtavo.power.VPNGateRegionAdapter.ServerHolder;
import com.valtavo.power.base.Parent;
import com.valtavo.power.base.Pingable;

import java.util.ArrayList;
import java.util.List;

public class Country implements Parent<Server, ServerHolder, CountryHolder> {
    private String code;
    private String name;
    private String flagURL;


    /**
     * Public and handed out directly by getServers and getChildren, so callers change this same
     * list.
     */
    public ArrayList<Server> servers = new ArrayList<>();

    /**
     * flagURL stays null with this constructor.
     */
    public Country(String name, String code) {
        this.code = code;
        this.name = name;
    }


    public Country(String name, String code, String flagURL) {
        this.code = code;
        this.flagURL = flagURL;
        this.name = name;
    }

    public void addServer(Server server) {
        this.servers.add(server);
    }

    @Override
    public boolean equals(Object o) {
        // Requires the exact same class, so a subclass instance never equals a Country; otherwise
        // equal when name and code both match.
        if (o==null || o.getClass()!=getClass()) return false;
        Country casted = (Country)o;
        return name.equals(casted.name) && code.equals(casted.code);
    }

    @Override
    public List<Server> getChildren() {
        return getServers();
    }

    public String getCode() {
        return code;
    }

    public String getFlagURL() {
        return flagURL;
    }

    public String getName() {
        return name;
    }

    public int getServerCount() {
        return servers.size();
    }

    public ArrayList<Server> getServers() {
        return servers;
    }


    @Override
    public void renderChildView(Context context, final int position, final ServerHolder holder) {
        Server server = getChildren().get(position);
        // Rows count from 1: position 2 in a country named X shows "X 3".
        holder.title.setText(getName() + " " + (position+1));
        // Marks whose ping this row shows, for a ping that answers after the row is reused.
        holder.ping.setTag(server);
        // Drops any pending flag load from the reused row's image before the new load at the end.
        Glide.with(context).clear(holder.flag);
        if (FirebaseRemoteConfig.getInstance().getString("show_ping_gate").equals("yes")) {
            // A stored result is shown at once, with no new ping.
            if (server.pingResult != null) {
                holder.ping.setVisibility(View.VISIBLE);
                holder.ping.setText(server.pingResult.getLabel());
            } else {
                holder.ping.setVisibility(View.GONE);
                // Hidden until the ping callback delivers a result, unless the row shows another
                // server by then.
                server.pingIfNeeded(new Pingable.Callback() {
                    @Override
                    public void onResult(Pingable.Result pingResponse) {
                        if (holder.ping.getTag() != server) return;
                        holder.ping.setVisibility(View.VISIBLE);
                        holder.ping.setText(pingResponse.getLabel());
                    }
                });
            }
        }
        // The placeholder icon shows while the flag loads.
        Glide.with(context).load(getFlagURL()).placeholder(R.drawable.any_server_icon).into(holder.flag);
    }

    @Override
    public void renderView(Context context, CountryHolder holder, boolean isExpanded) {
        // Example: a country with 4 servers shows "Name (4)".
        holder.title.setText(getName() + " (" + getChildren().size() + ")");

        Glide.with(context).clear(holder.flag);
        Glide.with(context).load(getFlagURL()).placeholder(R.drawable.any_server_icon).into(holder.flag);

        // Both branches set the rotation because holders are reused, so an expanded row's flipped
        // arrow would otherwise carry over.
        if (isExpanded) {
            holder.arrow.setRotationX(180);
        } else {
            holder.arrow.setRotationX(0);
        }
    }
}
