/*
 * Stand-in for the ad SDK's native ad (com.admatrix), which no package registry serves. It loads
 * nothing from a network: load() answers on the main thread with a plain placeholder ad drawn into
 * the ad view, or with "no fill" after a test's own call to setNoFill(true).
 */
package com.admatrix.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.admatrix.Channel;
import com.admatrix.channel.admob.AdMobNativeOptions;
import com.admatrix.nativead.template.TemplateStyle;

public class MatrixNativeAd {
    private static boolean noFill;

    private final Builder builder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean destroyed;

    MatrixNativeAd(Builder builder) {
        this.builder = builder;
    }

    /** For tests only: makes every later load answer "no fill". */
    public static void setNoFill(boolean value) {
        noFill = value;
    }

    public void load() {
        final boolean fail = noFill || !builder.enabled;
        handler.post(() -> {
            if (destroyed || builder.listener == null) return;
            if (fail) {
                builder.listener.onAdFailedToLoad(null, Channel.ADMOB, "no fill", 3);
                return;
            }
            GenericNativeAd ad = new GenericNativeAd(Channel.ADMOB, "Ad");
            if (builder.adView != null) builder.callback.bind(builder.adView, ad);
            builder.listener.onAdLoaded(ad);
        });
    }

    public void destroy() {
        destroyed = true;
        if (builder.adView != null) builder.adView.removeAllViews();
    }

    public static class Builder {
        final Context context;
        MatrixNativeAdView adView;
        AdViewCallback callback;
        TemplateStyle templateStyle;
        String placementName;
        boolean enabled;
        AdMobNativeOptions adMobOptions;
        MatrixNativeAdAbsListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAdView(MatrixNativeAdView adView, AdViewCallback callback) {
            this.adView = adView;
            this.callback = callback;
            return this;
        }

        public Builder setTemplateStyle(TemplateStyle templateStyle) {
            this.templateStyle = templateStyle;
            return this;
        }

        public Builder setAdPlacementName(String placementName) {
            this.placementName = placementName;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setAdMobOptions(AdMobNativeOptions adMobOptions) {
            this.adMobOptions = adMobOptions;
            return this;
        }

        public Builder setListener(MatrixNativeAdAbsListener listener) {
            this.listener = listener;
            return this;
        }

        public MatrixNativeAd build() {
            return new MatrixNativeAd(this);
        }
    }
}
