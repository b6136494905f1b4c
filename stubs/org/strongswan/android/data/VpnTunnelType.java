/*
 * Stand-in for the strongSwan VPN library's tunnel type (org.strongswan.android.data), which no
 * package registry serves: the types a profile can name.
 */
package org.strongswan.android.data;

public enum VpnTunnelType {
    IKEV2_EAP
}
