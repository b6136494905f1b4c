/*
 * Fills a list adapter from the fixed regions table, so the list is complete as soon as the
 * constructor returns. Each row shows a region's localized name and its flag, which Glide loads
 * from a URL built from the region's country code.
 */
package com.valtavo.power;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.powervpn.R;

/**
 * Lists the OpenVPN regions of the table below, one row each with its name and flag. The table
 * is the whole list, so it is loaded at once.
 */
public class OvpnRegionAdapter extends VPNServerListRegionAdapter<OvpnRegionAdapter.VPNRegion> {
    Context m_context;

    /**
     * Told after each reload; may be null.
     */
    onServerListLoaded listener;

    public OvpnRegionAdapter(Context context, onServerListLoaded listener) {
        super(context, R.layout.region_spinner_row);
        m_context = context;
        this.listener = listener;
        // The listener's onLoaded runs inside the constructor, before the caller holds the new
        // adapter.
        reload();
    }

    @Override
    public void reload() {
        // Clearing first keeps repeated reloads from adding the table again, so the count stays at
        // the table's 29 rows.
        clear();
        addAll(regions);
        if (listener != null) {
            listener.onLoaded();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row hides its load indicator once; a recycled row comes back with it already
        // hidden.
        if (convertView == null) {
            convertView = LayoutInflater.from(m_context).inflate(R.layout.region_spinner_row, parent, false);
            // A region has no load to show.
            convertView.findViewById(R.id.signal_strength).setVisibility(View.GONE);
        }
        VPNRegion region = getItem(position);
        ((TextView) convertView.findViewById(R.id.regionSpinnerRowText)).setText(region.getName(m_context));
        ImageView icon = convertView.findViewById(R.id.regionSpinnerRowImage);
        // Cancels any load still pending for the row's previous region, so a late flag cannot land
        // on a reused row.
        Glide.with(m_context).clear(icon);
        // For code "us" this loads baseUrl + "flags/us.png" through Utils; the placeholder shows
        // until the image arrives.
        Glide.with(m_context).load(region.getImgURL()).placeholder(R.drawable.any_server_icon).into(icon);
        return convertView;
    }

    /**
     * One region: its country code and the string resource of its name.
     */
    static public class VPNRegion {
        public String code;
        /**
         * A string resource id, resolved in getName against the given context so the name follows
         * that context's locale.
         */
        int name;

        VPNRegion(String code, int name) {
            this.code = code;
            this.name = name;
        }

        public String getName(Context context) {
            return context.getString(name);
        }

        public String getImgURL() {
            return Utils.getIMGUrl(code);
        }
    }

    /**
     * Shared by all instances; its order is the order of the rows in the list.
     */
    static public VPNRegion[] regions = {
        new VPNRegion("us", R.string.region_us),
        new VPNRegion("gb", R.string.region_gb),
        new VPNRegion("ca", R.string.region_ca),
        new VPNRegion("jp", R.string.region_jp),
        new VPNRegion("de", R.string.region_de),
        new VPNRegion("hk", R.string.region_hk),
        new VPNRegion("sg", R.string.region_sg),
        new VPNRegion("nl", R.string.region_nl),
        new VPNRegion("fr", R.string.region_fr),
        new VPNRegion("ru", R.string.region_ru),
        new VPNRegion("au", R.string.region_au),
        new VPNRegion("id", R.string.region_id),
        new VPNRegion("it", R.string.region_it),
        new VPNRegion("ch", R.string.region_ch),
        new VPNRegion("ua", R.string.region_ua),
        new VPNRegion("tr", R.string.region_tr),
        new VPNRegion("in", R.string.region_in),
        new VPNRegion("ie", R.string.region_ie),
        new VPNRegion("se", R.string.region_se),
        new VPNRegion("tw", R.string.region_tw),
        new VPNRegion("vn", R.string.region_vn),
        new VPNRegion("mx", R.string.region_mx),
        new VPNRegion("cz", R.string.region_cz),
        new VPNRegion("ae", R.string.region_ae),
        new VPNRegion("es", R.string.region_es),
        new VPNRegion("br", R.string.region_br),
        new VPNRegion("dk", R.string.region_dk),
        new VPNRegion("th", R.string.region_th),
        new VPNRegion("ph", R.string.region_ph)
    };
}
