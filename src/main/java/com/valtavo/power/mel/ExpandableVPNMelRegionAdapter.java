/*
 * Builds the mel provider's region list as an expandable list. The constructor calls reload, which
 * calls loadServers, and MelAPI fetches the list on a worker thread. On success the result is
 * posted to the main looper, where setServers groups the servers into one AdapterMelServerGroup
 * per known region, sorts the groups, passes them to setData and tells the listener. On failure,
 * onFailed is called straight from MelAPI's callback. The view holder factories bind row views by
 * id, and each group draws its own parent and child rows with Glide.
 */
package com.valtavo.power.mel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.powervpn.R;
import com.valtavo.power.Utils;
import com.valtavo.power.base.BaseExpandableChildViewHolder;
import com.valtavo.power.base.BaseExpandableParentViewHolder;
import com.valtavo.power.base.ExpandableVPNServerListRegionAdapter;
import com.valtavo.power.base.Parent;
import com.valtavo.power.onServerListLoaded;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Groups the mel servers into one expandable parent per region of VPNMelRegionAdapter.regions;
 * servers of other countries are dropped. It starts loading when it is made.
 */
public class ExpandableVPNMelRegionAdapter extends ExpandableVPNServerListRegionAdapter<ExpandableVPNMelRegionAdapter.AdapterMelServerGroup, MelServerLocations.MelServer, ExpandableVPNMelRegionAdapter.ChildViewHolder, ExpandableVPNMelRegionAdapter.ParentViewHolder> {

    /**
     * Optional: when it is null, results are still shown but no onLoaded or onFailed call is made.
     */
    onServerListLoaded listener;

    public ExpandableVPNMelRegionAdapter(Context context, onServerListLoaded listener) {
        super(context);
        this.listener = listener;
        // Runs after the listener is assigned, so the callbacks of the first load reach it.
        reload();
    }

    /**
     * Case-insensitive match against the flat list's regions, or null.
     */
    private static VPNMelRegionAdapter.VPNRegion getRegion(String code) {
        // This is a linear scan in which the first matching code wins, so a later region with a
        // duplicate code is never returned. A null code matches nothing, because equalsIgnoreCase
        // returns false for null.
        for (VPNMelRegionAdapter.VPNRegion region : VPNMelRegionAdapter.regions) {
            if (region.code.equalsIgnoreCase(code)) return region;
        }
        return null;
    }

    public void loadServers() {
        MelAPI.getServerList(m_context, new MelAPI.onServerListLoadedListener() {
            @Override
            public void onServerListFailed() {
                // This runs on MelAPI's worker thread, not posted to the main looper as the
                // success path is.
                if (listener != null) listener.onFailed();
            }

            @Override
            public void onServerListLoaded(final List<MelServerLocations> locations) {
                // The groups change on the main thread only.
                new Handler(Looper.getMainLooper()).post(() -> setServers(locations));
            }
        });
    }

    @Override
    public void reload() {
        // Each reload fetches the list again, and setServers then rebuilds the groups from
        // scratch.
        loadServers();
    }

    /**
     * Replaces the groups, so a reload never shows a server twice. Each server takes its
     * location's iso_code and desc; groups are sorted by region name.
     */
    public void setServers(List<MelServerLocations> locations) {
        // A fresh list, not the old groups, so servers from an earlier load are never kept.
        List<AdapterMelServerGroup> groups = new ArrayList<>();
        for (MelServerLocations location : locations) {
            // A location whose iso_code has no region is skipped along with all of its servers.
            VPNMelRegionAdapter.VPNRegion region = getRegion(location.iso_code);
            if (region == null) continue;

            AdapterMelServerGroup group = null;
            // Groups are found by the region's code, not the location's spelling. For example,
            // locations coded "DE" and "de" both resolve to the same region, so the second
            // location's servers join the first one's group.
            for (AdapterMelServerGroup g : groups) {
                if (g.iso_code.equals(region.code)) group = g;
            }
            if (group == null) {
                group = new AdapterMelServerGroup(new ArrayList<>(), region.name, region.code);
                groups.add(group);
            }
            // Each server is stamped with its own location's iso_code and desc, which
            // renderChildView later reads for its text and flag.
            for (MelServerLocations.MelServer server : location.servers) {
                server.country_code = location.iso_code;
                server.country_name = location.desc;
                group.servers.add(server);
            }
        }
        // The sort is case-insensitive on region name, and Collections.sort is stable, so groups
        // with equal names keep their insertion order.
        Collections.sort(groups, (g1, g2) -> g1.name.compareToIgnoreCase(g2.name));

        // The data is set before onLoaded fires, so the listener already sees the new groups, and
        // the view refresh comes last.
        setData(groups);
        if (listener != null) listener.onLoaded();
        notifyDataSetChanged();
    }

    @Override
    public ParentViewHolder onCreateParentViewHolder(View itemView) {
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
        return viewHolder;
    }

    public static class ChildViewHolder extends BaseExpandableChildViewHolder {
        public TextView name;
        public ImageView icon;
    }

    public static class ParentViewHolder extends BaseExpandableParentViewHolder {
        public TextView name;
        public ImageView icon;
        public ImageView serverCaret;
    }

    /**
     * One region's parent; iso_code is its region code.
     */
    public static class AdapterMelServerGroup implements Parent<MelServerLocations.MelServer, ChildViewHolder, ParentViewHolder> {
        /**
         * This list is owned by the group: setServers appends to it after construction, and
         * getChildren hands it out directly.
         */
        private final List<MelServerLocations.MelServer> servers;
        private final String name;
        private final String iso_code;

        public AdapterMelServerGroup(List<MelServerLocations.MelServer> servers, String name, String iso_code) {
            this.servers = servers;
            this.name = name;
            this.iso_code = iso_code;
        }

        @Override
        public List<MelServerLocations.MelServer> getChildren() {
            return servers;
        }

        @Override
        public void renderChildView(Context context, int position, ChildViewHolder child) {
            // position indexes servers directly, so it must lie between 0 and size-1.
            MelServerLocations.MelServer server = servers.get(position);
            child.name.setText(server.country_name);

            // Clearing first cancels any pending load for a recycled view, so an older flag cannot
            // land in it; the parent icon below does the same.
            Glide.with(context).clear(child.icon);
            Glide.with(context)
                    .load(Utils.getIMGUrl(server.country_code.toLowerCase()))
                    .placeholder(R.drawable.any_server_icon)
                    .into(child.icon);
        }

        @Override
        public void renderView(Context context, ParentViewHolder parent, boolean expanded) {
            // The title shows the child count, for example "Germany (4)".
            parent.name.setText(name + " (" + servers.size() + ")");

            Glide.with(context).clear(parent.icon);
            Glide.with(context)
                    .load(Utils.getIMGUrl(iso_code.toLowerCase()))
                    .placeholder(R.drawable.any_server_icon)
                    .into(parent.icon);

            // Upside down while expanded.
            parent.serverCaret.setRotationX(expanded ? 180.0f : 0.0f);
        }
    }
}
