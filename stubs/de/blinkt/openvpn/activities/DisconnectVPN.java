/*
 * Stand-in for the OpenVPN for Android library's disconnect screen
 * (de.blinkt.openvpn.activities), which no package registry serves: it ends the running
 * connection and closes.
 */
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.os.Bundle;

import de.blinkt.openvpn.core.VPNLaunchHelper;

public class DisconnectVPN extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VPNLaunchHelper.stopVPN("Disconnected by the user");
        finish();
    }
}
