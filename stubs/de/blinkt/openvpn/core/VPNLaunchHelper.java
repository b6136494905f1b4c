/*
 * Stand-in for the OpenVPN for Android library's launcher and tunnel (de.blinkt.openvpn.core),
 * which no package registry serves; a device VPN cannot run here either. startOpenVpn reports
 * connecting at once and connected after a short handshake time on the main looper; stopVPN
 * reports disconnected. States go through VpnStatus, on the main thread.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {
    /** How long the stand-in tunnel takes to come up. */
    public static final long HANDSHAKE_MILLIS = 500;

    private static Handler handler;
    private static VpnProfile runningProfile;

    public static synchronized void startOpenVpn(final VpnProfile profile, Context context) {
        handler().removeCallbacksAndMessages(null);
        runningProfile = profile;
        VpnStatus.updateStateString("CONNECTING", "Connecting to " + profile.mServerName, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                VpnStatus.updateStateString("CONNECTED", "Connected to " + profile.mServerName, ConnectionStatus.LEVEL_CONNECTED);
            }
        }, HANDSHAKE_MILLIS);
    }

    /** Ends the running tunnel, if any. */
    public static synchronized void stopVPN(String reason) {
        handler().removeCallbacksAndMessages(null);
        runningProfile = null;
        VpnStatus.updateStateString("NOPROCESS", reason, ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    /** The profile of the running or starting tunnel, or null. */
    public static synchronized VpnProfile getRunningProfile() {
        return runningProfile;
    }

    private static Handler handler() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) handler = new Handler(Looper.getMainLooper());
        return handler;
    }
}
