/*
 * Launch screen that decides, on each start, whether to go straight to MainActivity, show a
 * full-screen splash native ad, or show a premium page with an optional banner ad. onCreate checks
 * connectivity, then loadNativeAd starts the ad request and the icon animation. The animation's
 * end callback picks the layout to reveal, and it works with the asynchronous ad listener through
 * adFailed and fallbackShown. A "showPremium" counter in default SharedPreferences is read by
 * shouldShowAds and advanced by openMainActivity, which every exit to MainActivity goes through.
 */
package com.valtavo.power;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.admatrix.Channel;
import com.admatrix.channel.admob.AdMobNativeOptions;
import com.admatrix.nativead.GenericNativeAd;
import com.admatrix.nativead.MatrixNativeAd;
import com.admatrix.nativead.MatrixNativeAdAbsListener;
import com.admatrix.nativead.MatrixNativeAdView;
import com.admatrix.nativead.template.TemplateStyle;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.valtavo.power.core.TokenManager;
import com.valtavo.power.vpnspeed.VPNSpeedAPI;
import com.powervpn.R;

import java.util.ArrayList;
import java.util.List;

import com.admatrix.nativead.AdViewCallback;

public class SplashActivity extends BaseSplashActivity {

    /**
     * Set only by the splash ad listener on a load failure; if that happens before the icon
     * animation ends, the animation callback skips the ad layout and opens MainActivity.
     */
    boolean adFailed = false;

    /**
     * Assigned in onCreate before any method that reads the showPremium counter runs.
     */
    SharedPreferences prefs;
    /**
     * Holds whichever ad loadNativeAd built; it stays null for pro users, when the remote flags
     * disable ads, or while offline.
     */
    MatrixNativeAd nativeAd;

    // Set once the splash ad layout or the premium layout has been shown
    boolean fallbackShown = false;

    /**
     * premiumButtons and skipButton are set only by showPremiumLayout.
     */
    PremiumButtonsHelper premiumButtons;
    ImageView skipButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // While offline, the ad load, token reprocessing and server config caching are all
        // deferred; the Retry button repeats the same three calls.
        if (!isNetworkConnected(this)) {
            showNoInternetDialog();
        } else {
            loadNativeAd();

            TokenManager.reprocessTokensAsync(prefs);
            new VPNSpeedAPI(getApplication()).loadAndCacheServerConfig();
        }


    }

    @Override
    public void onDestroy() {

        // Released before super.onDestroy; the null check covers launches where no ad was built.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }


    // Check Internet Connectivity
    public boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        return networkInfo != null && networkInfo.isConnected();
    }


    private void showNoInternetDialog() {
        // The dialog cannot be cancelled, so the user stays here until a retry finds a connection.
        // Pressing the positive button dismisses it, so each failed retry builds a new dialog.
        new AlertDialog.Builder(this)
                .setTitle("Internet Connection Not Unavailable")
                .setMessage("Please Connect to Internet using WIFI/Mobile Data and Click Retry Button to Proceed")
                .setCancelable(false)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isNetworkConnected(SplashActivity.this)) {
                            loadNativeAd();
                            TokenManager.reprocessTokensAsync(prefs);
                            new VPNSpeedAPI(SplashActivity.this.getApplication()).loadAndCacheServerConfig();
                        } else {
                            showNoInternetDialog();
                        }
                    }
                })
                .show();
    }

    private void loadNativeAd() {
        // If user is PRO, then no need to show Splash Ad
        if (App.isPro()) {
            // Pro users leave at once, and no icon animation is started.
            openMainActivity();
            return;
        }


        List<String> devices = new ArrayList<>();
        devices.add("84BC76E3DB62980628F6CAFC7206C7FC");

        // Splash ad or premium page is chosen from the launch counter, and each branch builds at
        // most one ad.
        if (shouldShowAds()) {

            // Case where we show splash ad
            String splashAdEnabled = FirebaseRemoteConfig.getInstance().getString("splash_ad_enabled");
            // The remote config value must be exactly "yes". Any other value, or App.canShowAds()
            // returning false, leaves for MainActivity without starting the animation.
            if (!splashAdEnabled.equals("yes") || !App.canShowAds()) {
                openMainActivity();
                return;
            }

            MatrixNativeAdView splashAdView = findViewById(R.id.obs_view_ad);

            Drawable drawable = getResources().getDrawable(R.drawable.obs_ic_skip);
            float scaleFactor = 0.5f;
            // The skip icon is shrunk to half its intrinsic size; for example, a 48x48 drawable
            // gets bounds of 24x24.
            drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() * scaleFactor), (int) (drawable.getIntrinsicHeight() * scaleFactor));
            TextView skipAdButton = findViewById(R.id.obs_btn_skip_ad);
            // setCompoundDrawables uses the bounds set above, so the half size is kept.
            skipAdButton.setCompoundDrawables(null, null, drawable, null);

            skipAdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMainActivity();
                }
            });


            // The ad is rendered into the splash ad view with the SPLASH template under placement
            // "splash_home"; load() below starts the request asynchronously.
            nativeAd = new MatrixNativeAd.Builder(this)
                    .setAdView(splashAdView, new AdViewCallback(this))
                    .setTemplateStyle(TemplateStyle.SPLASH)
                    .setAdPlacementName("splash_home")
                    .setEnabled(true)
                    .setAdMobOptions(new AdMobNativeOptions.Builder()
                            .setDeviceList(devices)
                            .setAdUnitId(App.splashAdUnitId)
                            .setEnabled(true)
                            .build())
                    .setListener(new MatrixNativeAdAbsListener() {
                        @Override
                        public void onAdFailedToLoad(GenericNativeAd ad, Channel sender, String termination, int responseCode) {
                            super.onAdFailedToLoad(ad, sender, termination, responseCode);
                            adFailed = true;
                            // This covers a failure that arrives after the animation has already
                            // revealed the ad layout, so the user isn't left on an empty ad
                            // screen.
                            if (fallbackShown) {  // Means showSplashAdLayout() has been called
                                openMainActivity();
                            }
                        }

                        @Override
                        public void onAdLoaded(GenericNativeAd ad) {
                            super.onAdLoaded(ad);
                        }
                    }).build();

            nativeAd.load();
        } else {

            // Case where we show premium banner ad
            MatrixNativeAdView premiumBannerView = findViewById(R.id.obs_view_ad_premium);

            String nativeAdOnPremiumPage = FirebaseRemoteConfig.getInstance().getString("native_ad_on_premium");
            // With the banner disabled, its view is removed from its parent so the premium page
            // lays out without an empty slot, and nativeAd stays null.
            if (!nativeAdOnPremiumPage.equals("yes") || !App.canShowAds()) {
                ViewGroup viewGroup = (ViewGroup) premiumBannerView.getParent();
                viewGroup.removeView(premiumBannerView);
            } else {

                nativeAd = new MatrixNativeAd.Builder(this)
                        .setAdView(premiumBannerView, new AdViewCallback(this))
                        .setTemplateStyle(TemplateStyle.BANNER_2)
                        .setAdPlacementName("banner_premium")
                        .setEnabled(true)
                        .setAdMobOptions(new AdMobNativeOptions.Builder()
                                .setDeviceList(devices)
                                .setAdUnitId(App.premiumBannerAdUnitId)
                                .setEnabled(true)
                                .build()).setListener(new MatrixNativeAdAbsListener() {
                            @Override
                            public void onAdFailedToLoad(GenericNativeAd ad, Channel sender, String termination, int responseCode) {
                                super.onAdFailedToLoad(ad, sender, termination, responseCode);
                                // A banner failure is only logged; adFailed is not set, so the
                                // premium page still appears.
                                Log.d("PowerVPN", "na hui load : " + termination);
                            }

                            @Override
                            public void onAdLoaded(GenericNativeAd ad) {
                                super.onAdLoaded(ad);
                            }
                        })

                        .build();

                nativeAd.load();

            }

        }


        // Reached in both ad branches, which means the animation end callback always makes the
        // final layout decision here.
        startIconAnimation();
    }

    private void showSplashAdLayout() {
        // Once this is set, a later splash ad failure sends the user to MainActivity.
        fallbackShown = true;

        View fragmentSplashAd = findViewById(R.id.fragment_splash_ad);
        fragmentSplashAd.setVisibility(View.VISIBLE);
    }

    private void showPremiumLayout() {
        // Marks that a post-animation layout is shown, the same way showSplashAdLayout does.
        fallbackShown = true;

        View premiumFragment = findViewById(R.id.fragment_premium);
        premiumFragment.setVisibility(View.VISIBLE);

        premiumButtons = new PremiumButtonsHelper(this);

        skipButton = findViewById(R.id.btnSkip2);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainActivity();
            }
        });

        // If the purchase buttons can't be set up, a non-fatal exception is recorded in
        // Crashlytics and the page is skipped. When they work, a tap on any of them also leaves
        // for MainActivity.
        if (premiumButtons.initButtons()) {
            premiumButtons.setButtonsClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMainActivity();
                }
            });
        } else {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Error initializing buttons"));

            openMainActivity();
        }
    }

    /**
     * Counter values that are multiples of 3 mean the premium page. With the default of 1, this
     * gives ad, ad, premium across counts 1, 2, 3, then repeats from 4.
     */
    public boolean shouldShowAds() {
        int showPremium = prefs.getInt("showPremium", 1);
        return showPremium % 3 != 0;
    }


    private void openMainActivity() {
        int showPremium = prefs.getInt("showPremium", 1);
        // The counter goes up on every exit to MainActivity, which moves the next launch one step
        // through the ad/ad/premium cycle.
        prefs.edit().putInt("showPremium", showPremium + 1).apply();

        // Finishing first keeps the splash screen out of the back stack, so Back from MainActivity
        // doesn't return here.
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }

    private void startIconAnimation() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.splash_icon_anim);
        findViewById(R.id.obs_iv_icon).startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // On a splash ad failure, or if the user became pro, no layout is revealed and the
                // app goes to MainActivity.
                if (adFailed || App.isPro()) {
                    openMainActivity();
                } else {
                    // The loading layout is hidden before the chosen layout is shown.
                    // shouldShowAds is checked again here, and the counter is unchanged since
                    // loadNativeAd ran, so the branch matches the ad that was built.
                    findViewById(R.id.fragment_splash_loading).setVisibility(View.GONE);
                    if (shouldShowAds()) {
                        showSplashAdLayout();
                    } else {
                        showPremiumLayout();
                    }
                }
            }
        });
    }

    @Override
    public String getIABPublicKey() {
        return "YOUR_IAB_PUBLIC_KEY";
    }

    @Override
    public String getSubscriptionSKU() {
        // Subscription product ID that the base activity uses for the pro purchase.
        return "powervpn_pro";
    }
}
