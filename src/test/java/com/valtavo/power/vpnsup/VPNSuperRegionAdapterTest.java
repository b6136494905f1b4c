/*
 * Tests VPNSuperRegionAdapter loading from a local server and its row views. It also tests
 * VPNSupServer's StrongSwan profile, its user name and its asset reading. A server is started
 * before each test and Utils.baseUrl points at it. The adapter loads only when loadServers is
 * called, and reports through the listener into events. remoteConfig, taken from
 * ServerListActivityTest, sets the remote values that makeStrongSwanServerConfig reads.
 */
package com.valtavo.power.vpnsup;

import static com.valtavo.power.ServerListActivityTest.remoteConfig;
import static com.valtavo.power.ServerListActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.powervpn.R;
import com.valtavo.power.Utils;
import com.valtavo.power.onServerListLoaded;
import com.valtavo.power.proto4.VPNSupServer;

import eo.view.signalstrength.SignalStrengthView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.strongswan.android.data.StrongSwanProfile;
import org.strongswan.android.data.VpnTunnelType;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VPNSuperRegionAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final onServerListLoaded listener = new onServerListLoaded() {
        public void onLoaded() { events.add("loaded"); }
        public void onFailed() { events.add("failed"); }
    };
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0);
        Utils.baseUrl = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void listsKnownCountriesRegularBeforeVip() throws Exception {
        VPNSuperRegionAdapter adapter = new VPNSuperRegionAdapter(context, listener);
        adapter.loadServers();
        // Waits on the row count rather than on an event, so events is checked only after rows
        // exist.
        waitFor(() -> adapter.getCount() > 0);

        List<String> countries = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) countries.add(((VPNSupServer) adapter.getItem(i)).country);
        // Expects the regular servers, JP and US, first, followed by the VIP server DE.
        assertEquals(List.of("JP", "US", "DE"), countries);
        assertTrue(events.contains("loaded"));

        View row = adapter.getView(0, null, null);
        assertEquals("Japan", ((TextView) row.findViewById(R.id.regionSpinnerRowText)).getText().toString());
        // The first row is expected to show signal level 70.
        assertEquals(70, ((SignalStrengthView) row.findViewById(R.id.signal_strength)).getSignalLevel());

        VPNSupServer vip = (VPNSupServer) adapter.getItem(2);
        // getServerName(true) is expected to give the country name, and getServerName(false) the
        // server's own name.
        assertEquals("Germany", vip.getServerName(true));
        assertEquals("Frankfurt 1", vip.getServerName(false));
    }

    @Test
    public void unreachableServerFailsTheLoad() throws Exception {
        // Stopping the server before the adapter is built leaves nothing listening at baseUrl, so
        // the load must fail and leave no rows.
        server.stop();
        VPNSuperRegionAdapter adapter = new VPNSuperRegionAdapter(context, listener);
        adapter.loadServers();
        waitFor(() -> !events.isEmpty());
        assertEquals(List.of("failed"), events);
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void strongSwanProfileSplitsTunnelOnlyWhenAsked() throws Exception {
        // This local variable shadows the server field; it is a VPNSupServer built by hand, not
        // the HTTP server.
        VPNSupServer server = new VPNSupServer();
        server.host = "10.0.0.7";
        server.country_name = "Japan";

        // With the remote value "no", the profile is expected to carry no split-tunnelling value;
        // with "yes", the value 2.
        remoteConfig(Map.of("block_ipv6_strongswan", "no"));
        StrongSwanProfile profile = server.makeStrongSwanServerConfig();
        assertEquals("10.0.0.7", profile.gateway);
        assertEquals("PowerVPN - Japan", profile.name);
        assertEquals(VpnTunnelType.IKEV2_EAP, profile.vpnType);
        // The token and flags are fixed values expected regardless of the server's host or
        // country.
        assertEquals("511", profile.token);
        assertEquals(Integer.valueOf(1), profile.flags);
        assertNull(profile.splitTunneling);

        remoteConfig(Map.of("block_ipv6_strongswan", "yes"));
        assertEquals(Integer.valueOf(2), server.makeStrongSwanServerConfig().splitTunneling);
    }

    @Test
    public void userNameIsKeptAndAssetsAreRead() throws Exception {
        String name = VPNSupServer.getUserName(PreferenceManager.getDefaultSharedPreferences(context));
        // The name is 32 lower-case hex digits, and the second call returns the same one, so it is
        // made once and then kept in the preferences.
        assertTrue(name.matches("[0-9a-f]{32}"));
        assertEquals(name, VPNSupServer.getUserName(PreferenceManager.getDefaultSharedPreferences(context)));

        String asset = "geoid_map/README.md";
        // readAsset is expected to give the whole asset as text, and null rather than an exception
        // for a missing file.
        assertEquals(new String(context.getAssets().open(asset).readAllBytes()), VPNSupServer.readAsset(context, asset));
        assertNull(VPNSupServer.readAsset(context, "missing.txt"));
    }
}
