/*
 * Stand-in for the ad SDK's ad view binder (com.admatrix), which no package registry serves. It
 * fills the ad view with the loaded ad: here a plain placeholder showing the ad's headline.
 */
package com.admatrix.nativead;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdViewCallback {
    private final Context context;

    public AdViewCallback(Context context) {
        this.context = context;
    }

    void bind(MatrixNativeAdView view, GenericNativeAd ad) {
        TextView text = new TextView(context);
        text.setText(ad.headline);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.DKGRAY);
        text.setBackgroundColor(Color.LTGRAY);
        view.removeAllViews();
        view.addView(text);
    }
}
