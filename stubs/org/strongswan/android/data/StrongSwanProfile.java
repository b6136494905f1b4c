/*
 * Stand-in for the strongSwan VPN library's profile (org.strongswan.android.data), which no
 * package registry serves: a plain holder of what a strongSwan connection is started with.
 */
package org.strongswan.android.data;

public class StrongSwanProfile {
    public String gateway;
    public String name;
    public String username;
    public String password;
    public String remoteId;
    public String token;
    public VpnTunnelType vpnType;
    public Integer splitTunneling;
    public Integer flags;

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setVpnType(VpnTunnelType vpnType) {
        this.vpnType = vpnType;
    }

    public void setSplitTunneling(Integer splitTunneling) {
        this.splitTunneling = splitTunneling;
    }

    public void setFlags(Integer flags) {
        this.flags = flags;
    }
}
