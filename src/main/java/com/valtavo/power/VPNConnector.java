/*
 * Contract for starting a VPN session in three ways: from a parsed profile, from a config string
 * with extra data, or from a config with protocol and credentials. It also has callbacks that
 * report whether server loading failed or succeeded.
 */
package com.valtavo.power;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;

import java.io.IOException;

public interface VPNConnector {

    void startVPN(VpnProfile vp, String disconnectReason)  throws ConfigParser.ConfigParseError, IOException ;
    void startVPN(String config, String extra) throws ConfigParser.ConfigParseError, IOException;
    void startVPN(String config, String protocol, String login, String password) throws ConfigParser.ConfigParseError, IOException;
    void onServerLoadingFailed();
    void onServerLoadingSuccess();
  }
