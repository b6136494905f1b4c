/*
 * Stand-in for the OpenVPN for Android library's profile (de.blinkt.openvpn), which no package
 * registry serves. It holds the settings that ConfigParser reads from a config text.
 */
package de.blinkt.openvpn;

import java.util.HashSet;
import java.util.UUID;

public class VpnProfile {
    public final UUID mUuid = UUID.randomUUID();
    public String mName;
    public String mServerName;
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
    public String mUsername;
    public String mPassword;
    public String mCaFilename;
    public String mClientCertFilename;
    public String mClientKeyFilename;
    public String mCipher;
    /** Package names of the apps whose traffic goes through the tunnel; empty means all apps. */
    public HashSet<String> mAllowedAppsVpn = new HashSet<>();
    public boolean mAllowedAppsVpnAreDisallowed = true;

    public VpnProfile(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
