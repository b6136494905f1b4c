package com.valtavo.power;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.powervpn.R;
import com.valtavo.power.appmanager.AppManagerActivity;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.activities.DisconnectVPN;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

/**
 * The main screen: the navigation drawer around the connect screen. It starts the connections
 * and hands the tunnel's state to the connect screen.
 */
public class MainActivity extends InAppBillingActivity implements ConnectionInterface, VpnStatus.StateListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        new DrawerBuilder(this).setUpDrawer();
    }

    @Override
    public String getIABPublicKey() {
        return "YOUR_IAB_PUBLIC_KEY";
    }

    @Override
    public String getSubscriptionSKU() {
        return App.SUBSCRIPTION_SKU;
    }

    /** The connect screen in R.id.fragment_container. */
    VPNFragment vpnFragment;

    private ConnectionStatus connectionStatus = ConnectionStatus.LEVEL_NOTCONNECTED;

    /**
     * Puts the connect screen in place (a recreated activity gets it back from the fragment
     * manager), then follows the tunnel's state.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        vpnFragment = (VPNFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (vpnFragment == null) {
            vpnFragment = new VPNMasterFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, vpnFragment).commitNow();
        }
        VpnStatus.addStateListener(this);
    }

    @Override
    protected void onDestroy() {
        VpnStatus.removeStateListener(this);
        super.onDestroy();
    }

    /** Hands the tunnel's state to the connect screen. */
    @Override
    public void updateState(String state, String logmessage, final ConnectionStatus level) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectionStatus = level;
                if (level == ConnectionStatus.LEVEL_CONNECTED) vpnFragment.setConnected();
                else if (level == ConnectionStatus.LEVEL_NOTCONNECTED) vpnFragment.setDisconnected();
                else vpnFragment.setConnecting();
            }
        });
    }

    @Override
    public boolean isGateConnected() {
        return connectionStatus == ConnectionStatus.LEVEL_CONNECTED;
    }

    /** A new region was picked: the connection to the old one is ended. */
    @Override
    public void onRegionReset(int protocol) {
        if (isGateConnected()) startActivity(new Intent(this, DisconnectVPN.class));
    }

    /** Asks before ending the connection. */
    public void showDisconnectDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.disconnect_title)
                .setMessage(R.string.disconnect_message)
                .setPositiveButton(R.string.disconnect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startActivity(new Intent(MainActivity.this, DisconnectVPN.class));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Starts a profile, ending a running connection with disconnectReason. The apps picked in the
     * app manager, if any, are the ones that go through it.
     */
    @Override
    public void startVPN(VpnProfile vp, String disconnectReason) {
        Set<String> apps = PreferenceManager.getDefaultSharedPreferences(this).getStringSet(AppManagerActivity.KEY_ALLOWED_APPS, new HashSet<String>());
        if (!apps.isEmpty()) {
            vp.mAllowedAppsVpn = new HashSet<>(apps);
            vp.mAllowedAppsVpnAreDisallowed = false;
        }
        if (connectionStatus != ConnectionStatus.LEVEL_NOTCONNECTED) VPNLaunchHelper.stopVPN(disconnectReason);
        VPNLaunchHelper.startOpenVpn(vp, this);
    }

    /** Starts a config text; extra names the connection. */
    @Override
    public void startVPN(String config, String extra) throws ConfigParser.ConfigParseError, IOException {
        VpnProfile vp = parseConfig(config);
        vp.mName = extra;
        startVPN(vp, getString(R.string.switching_server));
    }

    /** Starts a config text named after protocol, logging in with login and password. */
    @Override
    public void startVPN(String config, String protocol, String login, String password) throws ConfigParser.ConfigParseError, IOException {
        VpnProfile vp = parseConfig(config);
        vp.mName = protocol;
        vp.mUsername = login;
        vp.mPassword = password;
        startVPN(vp, getString(R.string.switching_server));
    }

    private VpnProfile parseConfig(String config) throws ConfigParser.ConfigParseError, IOException {
        ConfigParser parser = new ConfigParser();
        parser.parseConfig(new StringReader(config));
        return parser.convertProfile();
    }

    @Override
    public void onServerLoadingFailed() {
        Toast.makeText(this, R.string.failed_to_load_servers, Toast.LENGTH_LONG).show();
    }

    /** Nothing waits on the servers here: the lists show them themselves. */
    @Override
    public void onServerLoadingSuccess() {
    }
}
