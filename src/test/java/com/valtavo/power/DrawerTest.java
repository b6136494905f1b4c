/*
 * Robolectric tests of the navigation drawer that MainActivity builds. Items are found by
 * identifier and clicked inside an opened drawer, then checked by the intent, toast or dialog they
 * produce. inOpenDrawer finishes the drawer's close by hand and asserts that it shut, while
 * clickItem returns the next started intent, or null when none was started. Subscription state
 * comes from BillingService and is reset after each test, and premium time comes from the
 * premium_time_until preference. The last test builds the drawer in a plain AppCompatActivity.
 */
package com.valtavo.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView;
import com.powervpn.R;
import com.valtavo.power.appmanager.AppManagerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import billing.BillingService;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private static final String STORE = "play.google.com/store/apps/details?id=com.powervpn";

    @After
    public void resetPaid() {
        // Billing state is not reset between tests by itself, so each test ends unsubscribed.
        BillingService.setSubscribed(App.SUBSCRIPTION_SKU, false);
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the drawer, clicks one of its views and checks that the drawer closed. */
    private static void inOpenDrawer(Activity activity, Runnable click) {
        MaterialDrawerSliderView slider = activity.findViewById(R.id.slider);
        // Passing false opens the drawer without animation, so it is already open when click runs.
        slider.getDrawerLayout().openDrawer(slider, false);
        click.run();
        // Robolectric draws no frames: finish the drawer's slide as the next frame would.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        slider.getDrawerLayout().computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        // This holds only if the click closed the drawer.
        assertFalse(slider.getDrawerLayout().isOpen());
    }

    /** Clicks the drawer row of an item and returns the intent it started. */
    private static Intent clickItem(Activity activity, long identifier) {
        MaterialDrawerSliderView slider = activity.findViewById(R.id.slider);
        // getPosition maps the identifier to its adapter row. That row's view holder must be
        // bound, or findViewHolderForAdapterPosition returns null.
        int position = slider.getAdapter().getPosition(identifier);
        inOpenDrawer(activity, () -> slider.getRecyclerView().findViewHolderForAdapterPosition(position).itemView.performClick());
        // Null when the click started no activity, as happens for item 3.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real target intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void drawerItemsAndHeaderDoTheirJobs() {
        MainActivity activity = start();

        assertEquals(speedtest.MainActivity.class.getName(), clickItem(activity, 1).getComponent().getClassName());
        assertEquals(AppManagerActivity.class.getName(), clickItem(activity, 6).getComponent().getClassName());
        Intent mail = clickItem(activity, 2);
        assertEquals("Send message using", mail.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("support@mail.example", chosen(mail).getData().getSchemeSpecificPart());

        // Item 3 starts nothing and shows the about dialog instead.
        assertNull(clickItem(activity, 3));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.about_us), message.getText().toString());

        assertEquals(activity.getString(R.string.share_text) + " :- https://" + STORE,
                chosen(clickItem(activity, 4)).getStringExtra(Intent.EXTRA_TEXT));
        // By default the rate item opens the market scheme.
        assertEquals("market://details?id=com.powervpn", clickItem(activity, 5).getDataString());

        TextView pro = activity.findViewById(R.id.btnPro);
        assertEquals("Go Premium", pro.getText().toString());
        inOpenDrawer(activity, pro::performClick);
        assertEquals("The purchase was not completed.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        MaterialDrawerSliderView slider = activity.findViewById(R.id.slider);
        // The account header leads to the same purchase outcome as the Go Premium button.
        inOpenDrawer(activity, slider.getAccountHeader()::performClick);
        assertEquals("The purchase was not completed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateFallsBackToTheWebLinkWithoutAStore() {
        MainActivity activity = start();
        // With checkActivities on, starting an intent that resolves to nothing fails. Only the web
        // link is given a ResolveInfo, so the rate item falls back to it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + STORE)), new ResolveInfo());
        assertEquals("http://" + STORE, clickItem(activity, 5).getDataString());
    }

    @Test
    public void paidUserGetsThePremiumHeaderWithoutOffer() {
        BillingService.setSubscribed(App.SUBSCRIPTION_SKU, true);
        MainActivity activity = start();
        // Subscribed users get no Go Premium button at all.
        assertNull(activity.findViewById(R.id.btnPro));
        MaterialDrawerSliderView slider = activity.findViewById(R.id.slider);
        slider.getAccountHeader().performClick();
        // No purchase flow: its answer would be the latest toast.
        assertNotEquals(activity.getString(R.string.purchase_not_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void premiumTimeUserGetsItsHeader() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("premium_time_until", System.currentTimeMillis() + 3600_000).commit();
        TextView pro = start().findViewById(R.id.btnPro);
        assertEquals("Premium time active. Go Pro", pro.getText().toString());
    }

    @Test
    public void headerOnOtherHostShowsToast() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setContentView(R.layout.activity_main);
        // When the drawer is built in a host other than MainActivity, its header click shows the
        // restart toast checked below.
        new DrawerBuilder(activity).setUpDrawer();
        shadowOf(Looper.getMainLooper()).idle();
        inOpenDrawer(activity, activity.findViewById(R.id.btnPro)::performClick);
        assertEquals(activity.getString(R.string.unable_to_process_try_restart), ShadowToast.getTextOfLatestToast());
    }
}
