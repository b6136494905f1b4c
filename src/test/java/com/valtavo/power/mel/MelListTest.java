/*
 * Tests the flat and the grouped region adapters for the mel server list against a local HTTP
 * server, along with the AESEncryptor used on that list. Each adapter starts loading in its
 * constructor and reports through the shared listener. The listener records "loaded" or "failed"
 * in events, and the tests poll events with waitFor before checking contents. Utils.baseUrl must
 * point at the server before an adapter is built.
 */
package com.valtavo.power.mel;

import static com.valtavo.power.ServerListActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.widget.TextView;

import com.powervpn.R;
import com.sun.net.httpserver.HttpServer;
import com.valtavo.power.Utils;
import com.valtavo.power.onServerListLoaded;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MelListTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * One listener serves every adapter in a test, so events collects the callbacks from all of
     * them together.
     */
    private final onServerListLoaded listener = new onServerListLoaded() {
        public void onLoaded() { events.add("loaded"); }
        public void onFailed() { events.add("failed"); }
    };

    /**
     * Reads a row's label; flat rows, group headers and child rows all use this view id.
     */
    private String text(android.view.View row) {
        return ((TextView) row.findViewById(R.id.regionSpinnerRowText)).getText().toString();
    }

    @Test
    public void flatListSortsKnownCountriesAndReloadsWithoutDuplicates() throws Exception {
        // Port 0 lets the system choose a free port, and url() gives the base address the adapters
        // then use.
        StandInServer server = StandInServer.start(0);
        Utils.baseUrl = server.url();
        try {
            VPNMelRegionAdapter adapter = new VPNMelRegionAdapter(context, listener);
            // The constructor alone starts the load; one event means the first load has ended.
            waitFor(() -> events.size() == 1);

            List<String> names = new ArrayList<>();
            for (int i = 0; i < adapter.getCount(); i++) names.add(adapter.getItem(i).country_name);
            // Expects one row per server, sorted by country name with repeats kept, giving three
            // United States rows.
            assertEquals(List.of("Brazil", "Germany", "United States", "United States", "United States"), names);
            // The flat adapter is expected to give the lower-case code "de", while the grouped
            // test expects upper-case "US" for a child.
            assertEquals("de", adapter.getItem(1).country_code);
            assertEquals("Germany", text(adapter.getView(1, null, null)));

            // A second load must replace the rows rather than append to them, so the count stays 5
            // after the second "loaded".
            adapter.reload();
            waitFor(() -> events.size() == 2);
            assertEquals(List.of("loaded", "loaded"), events);
            assertEquals(5, adapter.getCount());
        } finally {
            server.stop();
        }
    }

    @Test
    public void groupedListGroupsByRegionAndReloadsWithoutDuplicates() throws Exception {
        StandInServer server = StandInServer.start(0);
        Utils.baseUrl = server.url();
        try {
            ExpandableVPNMelRegionAdapter adapter = new ExpandableVPNMelRegionAdapter(context, listener);
            waitFor(() -> events.size() == 1);

            // Expects one group per country, in the order Brazil, Germany, United States; each
            // header shows its child count in brackets.
            assertEquals(3, adapter.getGroupCount());
            assertEquals("Brazil (1)", text(adapter.getGroupView(0, false, null, null)));
            assertEquals("United States (3)", text(adapter.getGroupView(2, true, null, null)));
            // The third child of the United States group is expected to be the server at
            // 127.0.0.5.
            MelServerLocations.MelServer picked = adapter.getHeader(2).getChildren().get(2);
            assertEquals("127.0.0.5", picked.server);
            assertEquals("US", picked.country_code);
            assertEquals("United States", text(adapter.getChildView(2, 2, true, null, null)));

            adapter.reload();
            waitFor(() -> events.size() == 2);
            assertEquals(List.of("loaded", "loaded"), events);
            assertEquals(3, adapter.getGroupCount());
            assertEquals(3, adapter.getChildrenCount(2));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aesRoundTripAndFailures() {
        // Sixteen characters, the length of an AES block, used as the IV.
        String iv = "0123456789abcdef";
        byte[] encrypted = new AESEncryptor().Encrypt(context, iv, "[{\"iso_code\": \"US\"}]");
        assertEquals("[{\"iso_code\": \"US\"}]", AESEncryptor.Decrypt(context, iv, encrypted));

        // A ciphertext shortened by one byte and an IV that is too short are both expected to make
        // Decrypt return null rather than throw.
        assertNull(AESEncryptor.Decrypt(context, iv, Arrays.copyOf(encrypted, encrypted.length - 1)));
        assertNull(AESEncryptor.Decrypt(context, "short", encrypted));
    }

    @Test
    public void listThatDoesNotDecryptFailsBothAdapters() throws Exception {
        // Binds to loopback with port 0 so the system picks a free port; a backlog of 0 means the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/mel/servers", exchange -> {
            // Sends a well-formed JSON body whose data the decryptor is expected not to turn into
            // a list, so both adapters should report failure and stay empty.
            byte[] body = "{\"iv\": \"0123456789abcdef\", \"data\": \"AAAAAAAAAAAAAAAAAAAA\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Utils.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            VPNMelRegionAdapter flat = new VPNMelRegionAdapter(context, listener);
            ExpandableVPNMelRegionAdapter grouped = new ExpandableVPNMelRegionAdapter(context, listener);
            // Both adapters share the listener, so two events mean each has finished once.
            waitFor(() -> events.size() == 2);
            assertEquals(List.of("failed", "failed"), events);
            assertEquals(0, flat.getCount());
            assertEquals(0, grouped.getGroupCount());
        } finally {
            // stop(0) closes at once without waiting for open exchanges.
            server.stop(0);
        }
    }
}
