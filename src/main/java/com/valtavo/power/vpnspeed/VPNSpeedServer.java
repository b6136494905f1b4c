package com.valtavo.power.vpnspeed;

import com.valtavo.power.base.Pingable;

/**
 * One server of the speed provider, as its config lists it. load is the server's load in percent.
 */
public class VPNSpeedServer extends Pingable {
    public String country;
    public String country_name;
    public String load;
    public String ip;

    @Override
    protected String getPingIP() {
        return ip;
    }

    public String getServerName() {
        return country_name;
    }

    public String getCountry() {
        return country;
    }
}
