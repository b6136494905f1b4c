package com.valtavo.power;

/**
 * Implemented by the activity that hosts a VPNFragment: it starts and reports the connection.
 */
public interface ConnectionInterface extends VPNConnector {
    boolean isGateConnected();

    void onRegionReset(int protocol);
}
