package com.valtavo.power;

/**
 * Told by a server list adapter when its load has finished or failed.
 */
public interface onServerListLoaded {
    void onLoaded();

    void onFailed();
}
