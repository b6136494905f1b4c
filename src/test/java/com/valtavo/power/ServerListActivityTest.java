/*
 * Drives ServerListActivity under Robolectric for the protocol numbers the tests use (0 regions, 1
 * master, 2 speed, 3 gate, 4 super, 5 mel), in flat and grouped modes, and checks the rows it
 * shows and the ServerLocation it returns on a click. Each test starts a StandInServer and points
 * Utils.baseUrl at it, opens the activity with open, then polls with waitFor until loaded sees the
 * expected row count and a stopped swipe spinner. waitFor idles the main looper on each pass, so
 * work posted back to it runs. picked decodes the result intent, and each test then decodes the
 * location's extras into the type that protocol carries. waitFor and remoteConfig are public
 * static because SplashActivityTest imports them.
 */
package com.valtavo.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.powervpn.R;
import com.valtavo.power.ServerLocationManager.ServerLocation;
import com.valtavo.power.base.Pingable;
import com.valtavo.power.mel.MelServerLocations;
import com.valtavo.power.proto4.VPNSupServer;
import com.valtavo.power.vpngate.Country;
import com.valtavo.power.vpnmaster.VPNMasterServer;
import com.valtavo.power.vpnspeed.ExpandableVPNSpeedRegionAdapter;
import com.valtavo.power.vpnspeed.VPNSpeedServer;

import com.sun.net.httpserver.HttpServer;

import eo.view.signalstrength.SignalStrengthView;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ServerListActivityTest {
    /**
     * Started before each test and stopped after it, so no test sees another's server. Tests that
     * need a different address overwrite Utils.baseUrl after startServer has set it.
     */
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 is passed on to StandInServer.start, and its url() then becomes the base address
        // the app's loads use.
        server = StandInServer.start(0);
        Utils.baseUrl = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Builds the intent that carries the protocol and the grouped flag. setup() runs the activity
     * through create, start and resume, so any loading started there is already under way when
     * this returns.
     */
    private static ServerListActivity open(int protocol, boolean grouped) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServerListActivity.class)
                .putExtra(ServerListActivity.EXTRA_PROTOCOL, protocol).putExtra(ServerListActivity.EXTRA_GROUPED, grouped);
        return Robolectric.buildActivity(ServerListActivity.class, intent).setup().get();
    }

    /**
     * Polls up to 500 times, running the main looper's pending tasks and sleeping 20 ms on each
     * pass, which gives a condition roughly ten seconds plus idle time. The final assert fails the
     * test if the condition still does not hold. The condition is checked before each idle, so one
     * that is already true costs nothing.
     */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure, so the method needs no throws clause and
                // stays callable from lambdas.
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.listview);
    }

    /**
     * The spinner must also be stopped: a reload started over an already full list matches the
     * count at once and should only count as finished when it ends.
     */
    private static boolean loaded(Activity activity, int rows) {
        return list(activity).getAdapter().getCount() == rows
                && !((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container)).isRefreshing();
    }

    /**
     * Flat rows, group rows and child rows all carry their label in the same regionSpinnerRowText
     * view.
     */
    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.regionSpinnerRowText)).getText().toString();
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Passing null as the convert view makes the adapter build a fresh row for each position,
        // so the texts come from the adapter's data and not from views on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(text(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    private static List<String> groups(ExpandableListView list) {
        List<String> groups = new ArrayList<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Group views are asked for in collapsed state. Their labels carry the child count in
        // parentheses, e.g. Germany (2).
        for (int i = 0; i < adapter.getGroupCount(); i++) groups.add(text(adapter.getGroupView(i, false, null, list)));
        return groups;
    }

    private static ServerLocation picked(Activity activity) {
        // A pick must finish the activity. The chosen location comes back as JSON in
        // EXTRA_SERVER_LOCATION, which Gson turns back into a ServerLocation.
        assertTrue(activity.isFinishing());
        return new Gson().fromJson(shadowOf(activity).getResultIntent()
                .getStringExtra(ServerListActivity.EXTRA_SERVER_LOCATION), ServerLocation.class);
    }

    public static void remoteConfig(Map<String, Object> values) {
        // Writes the given keys as remote config defaults and waits until the task completes, so
        // an activity opened afterwards reads them.
        Task<Void> task = FirebaseRemoteConfig.getInstance().setDefaultsAsync(values);
        waitFor(task::isComplete);
    }

    @Test
    public void masterFlatListPutsOptimalFirstAndReturnsThePickWithItsCertificate() throws Exception {
        ServerListActivity activity = open(1, false);
        ListView list = list(activity);
        // One leading optimal row plus four servers gives five rows.
        waitFor(() -> loaded(activity, 5));
        assertEquals(List.of("Optimal Server Japan", "Germany", "Germany", "United Kingdom", "United States"), rows(list));

        // Position 3 counts the optimal row at 0 and the two Germany rows at 1 and 2, so the click
        // lands on United Kingdom.
        list.performItemClick(null, 3, 3);
        ServerLocation location = picked(activity);
        assertEquals(1, location.protocol);
        assertEquals("United Kingdom", location.locationName);
        assertEquals("gb", location.countryCode);
        // For this protocol the extras hold the whole server as JSON, certificate included.
        VPNMasterServer extras = new Gson().fromJson(location.extras, VPNMasterServer.class);
        assertEquals("gb", extras.countryCode);
        assertNotNull(extras.certificate);
    }

    @Test
    public void masterGroupedListKeepsOneGroupOpenAndReturnsTheChild() throws Exception {
        ServerListActivity activity = open(1, true);
        ExpandableListView list = (ExpandableListView) list(activity);
        // With every group collapsed, the adapter counts only the four group rows.
        waitFor(() -> loaded(activity, 4));
        assertEquals(List.of("Optimal Servers (1)", "Germany (2)", "United Kingdom (1)", "United States (1)"), groups(list));

        // Opening Germany after United Kingdom closes United Kingdom, which the next assert
        // checks.
        list.expandGroup(2);
        list.expandGroup(1);
        assertFalse(list.isGroupExpanded(2));
        // With only Germany open, the flat positions run 0 Optimal Servers, 1 Germany, 2 and 3 its
        // children, so position 3 is Berlin with code de2.
        list.performItemClick(null, 3, 3); // Germany's second server
        ServerLocation location = picked(activity);
        assertEquals("Berlin", location.locationName);
        assertEquals("de2", location.countryCode);
        assertNotNull(new Gson().fromJson(location.extras, VPNMasterServer.class).certificate);
    }

    @Test
    public void speedFlatListShowsKnownServersInOrderWithLoadSignal() throws Exception {
        ServerListActivity activity = open(2, false);
        ListView list = list(activity);
        waitFor(() -> loaded(activity, 4));
        assertEquals(List.of("Japan", "United States", "Japan", "Germany"), rows(list));
        // A fresh row is built so the signal level comes from the adapter binding the first
        // server.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(40, ((SignalStrengthView) row.findViewById(R.id.signal_strength)).getSignalLevel());

        // Position 1 is United States. Its image URL is built from the lowercase us, while
        // countryCode keeps the feed's uppercase US.
        list.performItemClick(null, 1, 1);
        ServerLocation location = picked(activity);
        assertEquals(2, location.protocol);
        assertEquals("United States", location.locationName);
        assertEquals("US", location.countryCode);
        assertEquals(Utils.getIMGUrl("us"), location.serverImgURL);
        assertEquals("30", new Gson().fromJson(location.extras, VPNSpeedServer.class).load);
    }

    @Test
    public void speedGroupedListNumbersRegularBeforeVipServers() throws Exception {
        ServerListActivity activity = open(2, true);
        ExpandableListView list = (ExpandableListView) list(activity);
        waitFor(() -> loaded(activity, 4));
        // Here the groups come out sorted by name, each with its server count, and Japan holds
        // three.
        assertEquals(List.of("Germany (1)", "Japan (3)", "United Kingdom (1)", "United States (1)"), groups(list));
        String children = "";
        // Reads the three Japan children without expanding the group, pairing each name with its
        // signal level.
        for (int i = 0; i < 3; i++) {
            View child = list.getExpandableListAdapter().getChildView(1, i, false, null, list);
            children += text(child) + ":" + ((SignalStrengthView) child.findViewById(R.id.signal_strength)).getSignalLevel() + " ";
        }
        // Regular servers are numbered before the VIP one, so the VIP server is Japan 3, showing
        // level 80.
        assertEquals("Japan 1:40 Japan 2:70 Japan 3:80 ", children);

        list.expandGroup(1);
        // With Japan open, the positions run 0 Germany, 1 Japan, then 2 to 4 its children, so
        // position 4 is Japan 3, whose extras carry load 20.
        list.performItemClick(null, 4, 4); // Japan 3, the VIP one
        ServerLocation location = picked(activity);
        assertEquals("JP", location.countryCode);
        assertEquals("20", new Gson().fromJson(location.extras, VPNSpeedServer.class).load);
    }

    @Test
    public void pingLabelsShowOnceThePingAnswers() throws Exception {
        // Both ping switches are turned on through remote config defaults before the activity
        // opens.
        remoteConfig(Map.of("show_ping_speed", "yes", "show_ping_gate", "yes"));
        ServerListActivity activity = open(2, true);
        ExpandableListView list = (ExpandableListView) list(activity);
        waitFor(() -> loaded(activity, 4));
        View child = list.getExpandableListAdapter().getChildView(1, 0, false, null, list);
        TextView ping = child.findViewById(R.id.ping_text);
        SignalStrengthView signal = child.findViewById(R.id.signal_strength);
        // The label stays hidden until a ping result arrives. The wait that follows gives the ping
        // time to answer.
        assertEquals(View.GONE, ping.getVisibility());
        waitFor(() -> ping.getVisibility() == View.VISIBLE);
        // The expected label and level are read from the result stored on the server object
        // itself.
        VPNSpeedServer server = ((ExpandableVPNSpeedRegionAdapter.CountryGroup) list.getExpandableListAdapter().getGroup(1)).getChildren().get(0);
        assertEquals(server.pingResult.getLabel(), ping.getText().toString());
        assertEquals(server.pingResult.getSignalLevel(), signal.getSignalLevel());

        // A row reused for a server pinged before keeps that server's ping when the first answers.
        List<VPNSpeedServer> servers = ((ExpandableVPNSpeedRegionAdapter.CountryGroup) list.getExpandableListAdapter().getGroup(1)).getChildren();
        // Gives the third Japan server a ready 500 ms result, so binding it needs no ping.
        servers.get(2).pingResult = new Pingable.Result(500);
        View reused = list.getExpandableListAdapter().getChildView(1, 1, false, null, list);
        // The row is first bound to the second server, which starts that server's ping, and is
        // then rebound in place to the third server.
        list.getExpandableListAdapter().getChildView(1, 2, false, reused, list);
        // Waiting for the second server's own result makes sure its answer has come back before
        // the row is checked.
        waitFor(() -> servers.get(1).pingResult != null);
        // The row still shows the third server's 500 ms label and level, so the late answer did
        // not overwrite it.
        assertEquals("500 ms", ((TextView) reused.findViewById(R.id.ping_text)).getText().toString());
        assertEquals(new Pingable.Result(500).getSignalLevel(), ((SignalStrengthView) reused.findViewById(R.id.signal_strength)).getSignalLevel());

        // A VPN Gate country draws its servers the same way.
        ServerListActivity gate = open(3, false);
        // Protocol 3 loads two countries.
        waitFor(() -> loaded(gate, 2));
        Country japan = (Country) list(gate).getAdapter().getItem(0);
        // The holder is filled by hand from the child layout, so renderChildView runs without an
        // adapter.
        View row = LayoutInflater.from(gate).inflate(R.layout.region_spinner_child, null);
        VPNGateRegionAdapter.ServerHolder holder = new VPNGateRegionAdapter.ServerHolder();
        holder.title = row.findViewById(R.id.regionSpinnerRowText);
        holder.ping = row.findViewById(R.id.ping_text);
        holder.flag = row.findViewById(R.id.regionSpinnerRowImage);
        // Index 2 is the third Japan server, titled Japan 3. Its ping label follows the same
        // hidden-then-shown path as the speed rows.
        japan.renderChildView(gate, 2, holder);
        assertEquals("Japan 3", holder.title.getText().toString());
        assertEquals(View.GONE, holder.ping.getVisibility());
        waitFor(() -> holder.ping.getVisibility() == View.VISIBLE);
        assertEquals(japan.getServers().get(2).pingResult.getLabel(), holder.ping.getText().toString());
    }

    @Test
    public void pullToRefreshAndReloadKeepOneRowPerServer() throws Exception {
        // Each entry holds a protocol, a grouped flag (1 for grouped) and the row count expected
        // after loading, which counts group rows when grouped.
        for (int[] list : new int[][]{{1, 0, 5}, {1, 1, 4}, {2, 0, 4}, {2, 1, 4}, {4, 0, 3}}) {
            ServerListActivity activity = open(list[0], list[1] == 1);
            waitFor(() -> loaded(activity, list[2]));
            // The list fragment sits in android.R.id.content and handles the pull itself.
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
            ((SwipeRefreshLayout.OnRefreshListener) fragment).onRefresh();
            // The pull clears the adapter at once, before any reload answers.
            assertEquals(0, list(activity).getAdapter().getCount());
            // Reaching the same count again shows that no server was added twice.
            waitFor(() -> loaded(activity, list[2]));

            // Reloaded without the pull's clearing, the list still holds each server once.
            ((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container)).setRefreshing(true);
            // Flat lists use ServerListFragment and grouped ones ExpandableServerListFragment, and
            // both expose the adapter's reload.
            if (fragment instanceof ServerListFragment) ((ServerListFragment) fragment).adapter.reload();
            else ((ExpandableServerListFragment) fragment).adapter.reload();
            waitFor(() -> loaded(activity, list[2]));
        }
    }

    @Test
    public void speedListPullShowsServersAddedSinceTheLastLoad() throws Exception {
        // A one-element array lets the handler lambda read a value that the test changes later.
        String[] servers = {"{\"country\": \"JP\", \"country_name\": \"Japan\", \"load\": \"60\"}"};
        // A loopback HttpServer on a free port answers only the speed feed path.
        HttpServer speed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        speed.createContext("/vpnspeed/servers.json", exchange -> {
            // The body is rebuilt on every request, so the second request sees whatever servers[0]
            // holds by then.
            byte[] body = ("{\"servers\": [" + servers[0] + "], \"vip_servers\": []}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        speed.start();
        // Overrides the address set in startServer. The StandInServer is still stopped in
        // stopServer.
        Utils.baseUrl = "http://127.0.0.1:" + speed.getAddress().getPort() + "/";
        try {
            ServerListActivity activity = open(2, false);
            waitFor(() -> loaded(activity, 1));
            // Two servers are appended between the first load and the pull.
            servers[0] += ", {\"country\": \"US\", \"country_name\": \"United States\", \"load\": \"30\"}"
                    + ", {\"country\": \"DE\", \"country_name\": \"Germany\", \"load\": \"45\"}";
            ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager().findFragmentById(android.R.id.content)).onRefresh();
            waitFor(() -> loaded(activity, 3));
            // The pulled list shows all three servers in feed order.
            assertEquals(List.of("Japan", "United States", "Germany"), rows(list(activity)));
        } finally {
            // stop(0) shuts the server without waiting for open exchanges, and it runs even when
            // an assertion failed.
            speed.stop(0);
        }
    }

    @Test
    public void regionListShowsTheRegionsAndReturnsThePickedOne() {
        ServerListActivity activity = open(0, false);
        ListView list = list(activity);
        // There is no waitFor here. The rows exist as soon as setup returns, one per entry of
        // OvpnRegionAdapter.regions, and the spinner is already off.
        assertTrue(loaded(activity, OvpnRegionAdapter.regions.length));
        // This list hides the server description line.
        assertEquals(View.GONE, activity.findViewById(R.id.txt_server_description).getVisibility());
        assertEquals("Japan", rows(list).get(3));

        list.performItemClick(null, 3, 3);
        ServerLocation location = picked(activity);
        assertEquals(0, location.protocol);
        assertEquals("Japan", location.locationName);
        assertEquals("jp", location.countryCode);
        // The country code is lowercase jp, and the image URL is built from it.
        assertEquals(Utils.getIMGUrl("jp"), location.serverImgURL);
    }

    @Test
    public void gateListLoadsOnceVisibleAndReturnsTheCountryWithItsServers() throws Exception {
        ServerListActivity activity = open(3, false);
        ListView list = list(activity);
        waitFor(() -> loaded(activity, 2));
        // Each country row carries its server count.
        assertEquals(List.of("Japan (3)", "Korea Republic of (1)"), rows(list));

        // Visible again with a full list: no second load, which would fail against this address.
        Utils.baseUrl = "http://127.0.0.1:1/";
        activity.getSupportFragmentManager().findFragmentById(android.R.id.content).setUserVisibleHint(true);
        // About half a second of looper idling gives a reload, had one started, time to fail and
        // show its toast.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // No toast and still two rows confirm that the visible hint did not load again.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        ServerLocation location = picked(activity);
        assertEquals(3, location.protocol);
        assertEquals("Japan", location.locationName);
        assertEquals("JP", location.countryCode);
        // Here the extras are a JSON array of the country's three servers, not a single server
        // object.
        JSONArray servers = new JSONArray(location.extras);
        assertEquals(3, servers.length());
        assertEquals("public-vpn-2", servers.getJSONObject(1).getString("hostName"));
    }

    @Test
    public void failedLoadShowsTheToastAndStopsTheSpinner() throws Exception {
        // Every load in this test goes to the failing loopback address.
        Utils.baseUrl = "http://127.0.0.1:1/";
        for (int[] list : new int[][]{{1, 0}, {1, 1}, {3, 0}}) {
            // Clearing toasts each round keeps the previous protocol's toast from satisfying the
            // wait.
            ShadowToast.reset();
            ServerListActivity activity = open(list[0], list[1] == 1);
            // The wait needs an empty list, a stopped spinner and a shown toast.
            waitFor(() -> loaded(activity, 0) && ShadowToast.getTextOfLatestToast() != null);
            // The toast names the protocol number, e.g. Protocol 3 for the gate list.
            assertEquals("Protocol " + list[0] + " Server Loading Failed. Please ensure you are connected to internet",
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void superListReturnsThePickNamedAsRemoteConfigSays() throws Exception {
        remoteConfig(Map.of("use_real_name_x", "yes"));
        ServerListActivity activity = open(4, false);
        ListView list = list(activity);
        waitFor(() -> loaded(activity, 3));
        assertEquals(List.of("Japan", "United States", "Germany"), rows(list));

        // Position 2 is Germany. The country name becomes locationName, while the server's
        // alisa_name, Frankfurt 1, stays in the extras.
        list.performItemClick(null, 2, 2);
        ServerLocation location = picked(activity);
        assertEquals(4, location.protocol);
        assertEquals("Germany", location.locationName);
        assertEquals("DE", location.countryCode);
        assertEquals("Frankfurt 1", new Gson().fromJson(location.extras, VPNSupServer.class).alisa_name);
    }

    @Test
    public void melListsReturnThePickedServer() throws Exception {
        ServerListActivity flat = open(5, false);
        waitFor(() -> loaded(flat, 5));
        assertEquals("Germany", rows(list(flat)).get(1));
        list(flat).performItemClick(null, 1, 1);
        // Row 1 is Germany, and the server address in its extras is 127.0.0.4.
        assertEquals("127.0.0.4", new Gson().fromJson(picked(flat).extras, MelServerLocations.MelServer.class).server);

        ServerListActivity grouped = open(5, true);
        ExpandableListView list = (ExpandableListView) list(grouped);
        // Three country groups hold five servers between them.
        waitFor(() -> loaded(grouped, 3));
        assertEquals(List.of("Brazil (1)", "Germany (1)", "United States (3)"), groups(list));
        list.expandGroup(2);
        // With United States open, positions 0 to 2 are the groups and 3 to 5 its children, so
        // position 5 is the third child.
        list.performItemClick(null, 5, 5); // the third United States server
        ServerLocation location = picked(grouped);
        assertEquals(5, location.protocol);
        assertEquals("US", location.countryCode);
        assertEquals("127.0.0.5", new Gson().fromJson(location.extras, MelServerLocations.MelServer.class).server);
    }
}
