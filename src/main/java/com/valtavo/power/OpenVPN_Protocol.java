/*
 * Lists the two OpenVPN transport protocols, TCP and UDP.
 */
package com.valtavo.power;

public enum OpenVPN_Protocol {
    TCP, UDP
}
