package com.valtavo.power;

/**
 * Implemented by the activity that hosts a server list, which receives the picked server.
 */
public interface onServerSelectedListener {
    void onServerSelected(ServerLocationManager.ServerLocation serverLocation);
}
