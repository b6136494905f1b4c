package com.valtavo.power.vpngate;

import com.valtavo.power.base.Pingable;

/**
 * One server of the VPN Gate list, a row of its CSV. openVpnConfig is the server's OpenVPN config
 * in base64, as the list gives it.
 */
public class Server extends Pingable {
    public String hostName;
    public String ip;
    public String countryLong;
    public String countryShort;
    public String openVpnConfig;

    @Override
    protected String getPingIP() {
        return ip;
    }
}
