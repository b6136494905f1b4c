package com.valtavo.power;

import android.app.Application;

import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mikepenz.iconics.Iconics;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.powervpn.R;

import billing.BillingService;

/**
 * The application: starts Firebase with its remote config defaults and the icon font, and
 * answers what the user has paid for.
 */
public class App extends Application {
    public static final String SUBSCRIPTION_SKU = "powervpn_pro";
    public static final String splashAdUnitId = "splash_native";
    public static final String premiumBannerAdUnitId = "premium_banner_native";
    public static final String VIDEO_REWARDED_MASTER = "video_rewarded_master";

    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Utils.baseUrl = getString(R.string.server_base_url);
        FirebaseApp.initializeApp(this);
        // The flags' defaults, in force before the splash first reads them.
        Task<Void> defaults = FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        while (!defaults.isComplete()) Thread.yield();
        Iconics.init(this);
        Iconics.registerFont(GoogleMaterial.INSTANCE);
    }

    /** A subscription bought in the store. */
    public static boolean isPaidSubscribed() {
        return BillingService.isSubscribed(SUBSCRIPTION_SKU);
    }

    /** Premium granted for a time, until the millis kept under "premium_time_until". */
    public static boolean isPremiumTime() {
        return instance != null && PreferenceManager.getDefaultSharedPreferences(instance)
                .getLong("premium_time_until", 0) > System.currentTimeMillis();
    }

    public static boolean isSubscribed() {
        return isPaidSubscribed() || isPremiumTime();
    }

    public static boolean isPro() {
        return isSubscribed();
    }

    public static boolean canShowAds() {
        return !isPro();
    }
}
