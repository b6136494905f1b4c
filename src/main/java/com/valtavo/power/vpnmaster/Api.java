package com.valtavo.power.vpnmaster;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valtavo.power.Utils;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the master provider's server: its country list and the config of one server. Each
 * call runs on its own thread and answers on the main thread.
 */
public class Api {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Api(Context context) {
    }

    public interface onVPNCountriesLoaded {
        void onLoaded(JSONArray list);

        void onFailure();
    }

    public interface onServerConfigLoaded {
        void onLoaded(JSONObject response);

        void onFailure();
    }

    public void getServerList(final onVPNCountriesLoaded callback) {
        new Thread(() -> {
            try {
                final JSONArray list = new JSONArray(new String(Utils.fetch("vpnmaster/servers.json", null), StandardCharsets.UTF_8));
                mainHandler.post(() -> callback.onLoaded(list));
            } catch (Exception e) {
                mainHandler.post(callback::onFailure);
            }
        }).start();
    }

    /**
     * Posts a server's JSON, which carries the client's certificate; the answer holds the config
     * encrypted under it and the login.
     */
    public void loadServerConfig(final String serverJson, final onServerConfigLoaded callback) {
        new Thread(() -> {
            try {
                final JSONObject response = new JSONObject(new String(Utils.fetch("vpnmaster/config", serverJson), StandardCharsets.UTF_8));
                mainHandler.post(() -> callback.onLoaded(response));
            } catch (Exception e) {
                mainHandler.post(callback::onFailure);
            }
        }).start();
    }
}
