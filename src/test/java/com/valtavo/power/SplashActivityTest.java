/*
 * Drives SplashActivity under Robolectric through the routes it takes to MainActivity: the icon,
 * the splash native ad, the premium page and the offline dialog. launch sets the splash_ad_enabled
 * remote config value and the showPremium launch count before setup, which picks the route.
 * assertOpenedMain then requires MainActivity as the next started activity, with the splash
 * finishing. remoteConfig and waitFor come from ServerListActivityTest. tearDown resets the
 * subscription and the ad no-fill switch, static state that would otherwise reach the next test.
 */
package com.valtavo.power;

import static com.valtavo.power.ServerListActivityTest.remoteConfig;
import static com.valtavo.power.ServerListActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.admatrix.nativead.MatrixNativeAd;
import com.powervpn.R;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import billing.BillingService;
import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Its address becomes Utils.baseUrl, so the loads the splash starts reach it.
     */
    private StandInServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        Utils.baseUrl = server.url();
        // The default preferences hold the showPremium count and the values the splash stores.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
        BillingService.setSubscribed(App.SUBSCRIPTION_SKU, false);
        MatrixNativeAd.setNoFill(false);
    }

    /** Sets the splash ad switch of remote config and the launch count, then starts the splash. */
    private SplashActivity launch(String splashAdEnabled, int launchCount) {
        remoteConfig(Map.of("splash_ad_enabled", splashAdEnabled));
        // apply() updates the in-memory preferences at once, so the activity built next reads this
        // count.
        prefs.edit().putInt("showPremium", launchCount).apply();
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }


    private static void assertOpenedMain(SplashActivity splash) {
        // Idling first lets a start posted to the looper happen before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /** A fresh install: no flag set by the test, so the app's remote config defaults rule. */
    @Test
    public void freeUserSeesIconThenSplashAdAndSkipsToMainWhereConnectAsksForAdOrPro() {
        // An expired token and the region us are stored, so the run can show the token renewed and
        // the region read on the connect screen.
        prefs.edit().putString("toks", "[{\"renewTimeMillis\":1,\"isExpired\":true,\"token\":\"t\"}]")
                .putString("vpnmasregion", "us").apply();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // Right after setup the loading view is gone, the ad view holds one child, and nothing has
        // been started yet.
        assertEquals(View.GONE, splash.findViewById(R.id.fragment_splash_loading).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.fragment_splash_ad).getVisibility());
        assertEquals(1, ((ViewGroup) splash.findViewById(R.id.obs_view_ad)).getChildCount());
        assertNull(shadowOf(splash).getNextStartedActivity());

        splash.findViewById(R.id.obs_btn_skip_ad).performClick();
        assertOpenedMain(splash);
        // The count reads 2 after this first launch.
        assertEquals(2, prefs.getInt("showPremium", 0));
        // Waits for the speed config to be stored and the token renewed, work that goes on after
        // the splash has finished.
        waitFor(() -> prefs.getString("vpnspeed_config", "").contains("servers")
                && prefs.getString("toks", "").contains("\"isExpired\":false"));

        VPNMasterFragment connect = (VPNMasterFragment) Robolectric.buildActivity(MainActivity.class).setup().get()
                .getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The connect screen shows the full name for the stored us region once it loads.
        waitFor(() -> connect.regionText.getText().toString().equals("United States"));
        connect.button.performClick();
        // A free user who taps connect gets the ad-or-pro question.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Watch Ad Or Get Pro?", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void failedSplashAdGoesToMainAfterTheIcon() {
        // With no fill the ad never shows, and the splash goes on to main from the icon. Launch
        // count 2 becomes 3.
        MatrixNativeAd.setNoFill(true);
        SplashActivity splash = launch("yes", 2);
        assertEquals(View.GONE, splash.findViewById(R.id.fragment_splash_ad).getVisibility());
        assertOpenedMain(splash);
        assertEquals(3, prefs.getInt("showPremium", 0));
    }

    @Test
    public void thirdLaunchShowsPremiumPageWhoseButtonsLeadToMain() {
        // Runs once per button, each time on a fresh splash with launch count 3.
        for (int button : new int[]{R.id.btnSkip2, R.id.btnSubscribe}) {
            SplashActivity splash = launch("yes", 3);
            assertEquals(View.VISIBLE, splash.findViewById(R.id.fragment_premium).getVisibility());
            assertEquals(View.GONE, splash.findViewById(R.id.fragment_splash_ad).getVisibility());
            splash.findViewById(button).performClick();
            assertOpenedMain(splash);
            assertEquals(4, prefs.getInt("showPremium", 0));
        }
        // After the subscribe round, the latest toast says the purchase was not done and the user
        // is still not pro.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.purchase_not_done), ShadowToast.getTextOfLatestToast());
        assertFalse(App.isPro());
    }

    @Test
    public void paidUserOrDisabledSplashAdGoStraightToMain() {
        // With the splash ad off, or for a subscribed user with it on, the splash goes straight to
        // main. The count still moves from 1 to 2.
        assertOpenedMain(launch("no", 1));
        BillingService.setSubscribed(App.SUBSCRIPTION_SKU, true);
        assertOpenedMain(launch("yes", 1));
        assertEquals(2, prefs.getInt("showPremium", 0));
    }

    @Test
    public void offlineDialogRetriesUntilOnline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the splash shows the offline dialog instead of moving on.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity splash = launch("no", 1);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Internet Connection Not Unavailable", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Retrying while still offline brings up a new dialog instance and starts no activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Once a connected Wi-Fi network is active, the next retry goes on to main.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertOpenedMain(splash);
    }
}
