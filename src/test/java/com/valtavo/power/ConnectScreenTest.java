/*
 * Robolectric tests of the connect screen. Each test starts MainActivity, takes its
 * VPNMasterFragment, and drives region picking, connect, disconnect, premium prompts and direct
 * startVPN calls against a local server whose url becomes Utils.baseUrl. setUp sets both remote
 * config flags to "no" before any screen starts. tearDown destroys every started activity, then
 * stops the VPN and the server. A connection is completed by idling the main looper for
 * VPNLaunchHelper.HANDSHAKE_MILLIS, and its state is read from the fragment's text and the
 * button's color and drawable.
 */
package com.valtavo.power;

import static com.valtavo.power.ServerListActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.powervpn.R;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.activities.DisconnectVPN;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.VPNLaunchHelper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectScreenTest {
    private StandInServer server;
    /**
     * Holds every controller that startScreen builds, since one test may start two screens and
     * tearDown must destroy them all.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and url() then reports the address in use.
        server = StandInServer.start(0);
        Utils.baseUrl = server.url();
        // These defaults mean no premium prompt and no ad on disconnect. Tests that need other
        // values call remoteConfig again before startScreen.
        remoteConfig("no", "no");
    }

    @After
    public void tearDown() {
        for (ActivityController<MainActivity> c : started) c.destroy();
        VPNLaunchHelper.stopVPN("test over");
        server.stop();
    }

    @Test
    public void connectsToPickedRegionAndDisconnects() throws Exception {
        // Saved before the screen starts, so the profile built on connect carries it as its
        // allowed apps, as the later asserts check.
        prefs().edit().putStringSet("vpn_allowed_apps", Set.of("org.example.browser")).commit();
        VPNMasterFragment f = startScreen();
        waitFor(() -> text(f.regionText).equals("Select a country"));

        f.regionSelector.performClick();
        idle();
        // Row 1 of the bottom sheet is expected to be Germany, which the next two asserts confirm
        // along with the saved region code.
        f.bottomSheetFragment.listView.performItemClick(null, 1, 1);
        assertEquals("Germany", text(f.regionText));
        assertEquals("de", prefs().getString("vpnmasregion", null));
        // The flag image loads asynchronously, so the test waits until the drawable is no longer
        // the placeholder.
        waitFor(() -> shadowOf(f.regionSpinnerImage.getDrawable()).getCreatedFromResId() != R.drawable.any_server_icon);

        f.button.performClick();
        waitFor(() -> text(f.txt).equals("Connecting…"));
        assertEquals(View.VISIBLE, f.connectingProgress.getVisibility());
        assertEquals(0xFFA5D6A7, color(f));
        // Advancing the main looper by the handshake time is what brings the connection to
        // Connected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VPNLaunchHelper.HANDSHAKE_MILLIS));
        assertEquals("Connected", text(f.txt));
        assertEquals(Color.parseColor("#d81b60"), color(f));
        assertEquals(R.drawable.ic_done_white_48dp, shadowOf(f.button.getDrawable()).getCreatedFromResId());
        VpnProfile profile = VPNLaunchHelper.getRunningProfile();
        assertEquals("powervpn", profile.mUsername);
        // Only the password's length of 16 is pinned, not its value.
        assertEquals(16, profile.mPassword.length());
        assertEquals("127.0.0.1", profile.mServerName);
        assertTrue(profile.mCaFilename.contains("BEGIN CERTIFICATE"));
        assertEquals(Set.of("org.example.browser"), profile.mAllowedAppsVpn);
        assertFalse(profile.mAllowedAppsVpnAreDisallowed);

        f.button.performClick();
        // With ad_on_disconnect set to "no", this click leads straight to DisconnectVPN, with no
        // dialog.
        endThroughDisconnectVPN(f);
        assertEquals(Color.parseColor("#9C27B0"), color(f));
        assertEquals(R.drawable.ic_power_settings_new_white_48dp, shadowOf(f.button.getDrawable()).getCreatedFromResId());

        // A new screen restores the region saved under vpnmasregion.
        VPNMasterFragment again = startScreen();
        waitFor(() -> text(again.regionText).equals("Germany"));
    }

    @Test
    public void failedLoadShowsToastAndConnectWaitsForCountries() {
        // A base url under a path the server does not serve makes the country load fail.
        Utils.baseUrl = server.url() + "missing/";
        VPNMasterFragment f = startScreen();
        waitFor(() -> f.getString(R.string.failed_to_load_countries_proto2).equals(ShadowToast.getTextOfLatestToast()));
        // After a failed load the region text stays in its loading state.
        assertEquals("Loading…", text(f.regionText));

        // Without loaded countries, connect only shows a toast and starts no profile.
        f.button.performClick();
        assertEquals(f.getString(R.string.countries_not_loaded_err), ShadowToast.getTextOfLatestToast());
        assertNull(VPNLaunchHelper.getRunningProfile());
    }

    @Test
    public void newRegionAndDisconnectDialogEndTheConnection() {
        // ad_on_disconnect set to "yes" makes the connected button open a confirm dialog, as used
        // at the end of this test.
        remoteConfig("no", "yes");
        // A saved region is preselected, so no pick from the sheet is needed before connecting.
        prefs().edit().putString("vpnmasregion", "us").commit();
        VPNMasterFragment f = startScreen();
        waitFor(() -> text(f.regionText).equals("United States"));
        connect(f);

        f.regionSelector.performClick();
        idle();
        // Row 3 is United Kingdom. Picking a new region while connected ends the connection
        // through DisconnectVPN, which endThroughDisconnectVPN then runs.
        f.bottomSheetFragment.listView.performItemClick(null, 3, 3);
        assertEquals("United Kingdom", text(f.regionText));
        endThroughDisconnectVPN(f);

        connect(f);
        f.button.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog is what leads to DisconnectVPN.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        endThroughDisconnectVPN(f);
    }

    @Test
    public void premiumServerAsksForAdOrPro() {
        // Setting proto_2_premium_needed to "yes" makes connect ask whether to watch an ad or get
        // Pro.
        remoteConfig("yes", "no");
        prefs().edit().putString("vpnmasregion", "us").commit();
        VPNMasterFragment f = startScreen();
        waitFor(() -> text(f.regionText).equals("United States"));

        f.button.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Watch Ad Or Get Pro?", text(dialog.findViewById(androidx.appcompat.R.id.alertTitle)));
        // The negative button starts the purchase. It is not completed here, so a toast appears
        // and App.isSubscribed stays false.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(f.getString(R.string.purchase_not_done), ShadowToast.getTextOfLatestToast());
        assertFalse(App.isSubscribed());

        f.button.performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button shows a rewarded ad. Its credit exists while connecting and is spent
        // once connected, as the two hasPremiumConnection asserts show.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        waitFor(() -> text(f.txt).equals("Connecting…"));
        assertTrue(f.rewardedAdsManager.hasPremiumConnection());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VPNLaunchHelper.HANDSHAKE_MILLIS));
        assertEquals("Connected", text(f.txt));
        assertFalse(f.rewardedAdsManager.hasPremiumConnection());
    }

    @Test
    public void startVpnFromProfileOrConfigText() throws Exception {
        VPNMasterFragment f = startScreen();
        MainActivity activity = (MainActivity) f.getActivity();
        // The path is relative to the working directory where the tests run.
        String config = new String(Files.readAllBytes(Paths.get("stubs/stubserver/data/vpnmaster/configs/default.ovpn")));

        activity.startVPN(config, "Imported");
        assertEquals("Imported", VPNLaunchHelper.getRunningProfile().mName);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VPNLaunchHelper.HANDSHAKE_MILLIS));
        assertTrue(activity.isGateConnected());

        VpnProfile profile = new VpnProfile("Mine");
        profile.mServerName = "10.0.0.1";
        // Starting a second profile while connected replaces the running one and returns the
        // screen to Connecting.
        activity.startVPN(profile, "switching");
        assertSame(profile, VPNLaunchHelper.getRunningProfile());
        assertEquals("Connecting…", text(f.txt));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VPNLaunchHelper.HANDSHAKE_MILLIS));
        assertEquals("Connected", text(f.txt));

        // A config the parser rejects throws, and the running profile stays in place.
        assertThrows(ConfigParser.ConfigParseError.class, () -> activity.startVPN("client\ndev tun\n", "Broken"));
        assertSame(profile, VPNLaunchHelper.getRunningProfile());
    }

    private VPNMasterFragment startScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        // The cast relies on the master screen being the fragment in fragment_container at start.
        return (VPNMasterFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void connect(VPNMasterFragment f) {
        f.button.performClick();
        waitFor(() -> text(f.txt).equals("Connecting…"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VPNLaunchHelper.HANDSHAKE_MILLIS));
        assertEquals("Connected", text(f.txt));
    }

    /** The screen asked DisconnectVPN to end the connection; running it ends it. */
    private void endThroughDisconnectVPN(VPNMasterFragment f) {
        // Each call consumes one started intent, and with none pending the intent is null, so the
        // next line fails.
        Intent intent = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals(DisconnectVPN.class.getName(), intent.getComponent().getClassName());
        // Running DisconnectVPN through setup is what ends the connection. The asserts that follow
        // check that the screen updated right away.
        Robolectric.buildActivity(DisconnectVPN.class, intent).setup();
        assertEquals("Disconnected", text(f.txt));
        assertFalse(((MainActivity) f.getActivity()).isGateConnected());
    }

    private static int color(VPNMasterFragment f) {
        // Reads the background's default color, which requires the background to be a
        // GradientDrawable.
        return ((GradientDrawable) f.button.getBackground()).getColor().getDefaultColor();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void remoteConfig(String premiumNeeded, String adOnDisconnect) {
        // Both flags go into one map, so each call sets the two keys together.
        ServerListActivityTest.remoteConfig(
                Map.of("proto_2_premium_needed", premiumNeeded, "ad_on_disconnect", adOnDisconnect));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
