package com.valtavo.power;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * ArrayAdapter base whose subclasses supply reload, which the fragment calls after clearing the
 * list on refresh.
 */
public abstract class VPNServerListRegionAdapter<T> extends ArrayAdapter<T> {
    public VPNServerListRegionAdapter(Context context, int resource) {
        super(context, resource);
    }

    public abstract void reload();
}
