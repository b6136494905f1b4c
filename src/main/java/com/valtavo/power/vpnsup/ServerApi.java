/*
 * Fetches the super provider's server JSON on a new thread for each call and answers on that same
 * thread. A fetch or parse error calls onFailure and returns, so each call runs exactly one of the
 * two callbacks.
 */
package com.valtavo.power.vpnsup;

import com.valtavo.power.Utils;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Client of the super provider's server list: {"servers": [...], "vip_servers": [...]}. It answers
 * off the main thread.
 */
public class ServerApi {

    public interface ServerCallback {
        void onSuccess(JSONObject response);

        void onFailure();
    }

    public static void fetchServers(final ServerCallback callback) {
        new Thread(() -> {
            JSONObject response;
            try {
                response = new JSONObject(new String(Utils.fetch("vpnsup/servers.json", null), StandardCharsets.UTF_8));
            } catch (Exception e) {
                callback.onFailure();
                return;
            }
            callback.onSuccess(response);
        }).start();
    }
}
