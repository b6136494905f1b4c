/*
 * Stand-in for the OpenVPN for Android library's connection levels (de.blinkt.openvpn.core),
 * which no package registry serves.
 */
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_NOTCONNECTED
}
