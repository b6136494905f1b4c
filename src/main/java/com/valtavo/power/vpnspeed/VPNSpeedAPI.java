package com.valtavo.power.vpnspeed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.valtavo.power.Utils;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Client of the speed provider's server config: {"servers": [...], "vip_servers": [...]}. The
 * splash screen caches it, and the lists fetch it anew, reading the cached copy when that fails.
 */
public class VPNSpeedAPI {
    private static final String CACHE_KEY = "vpnspeed_config";
    private final SharedPreferences preferences;

    public interface ConfigCallback {
        void onConfig(JSONObject config);
    }

    public VPNSpeedAPI(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private String fetch() throws Exception {
        String config = new String(Utils.fetch("vpnspeed/servers.json", null), StandardCharsets.UTF_8);
        new JSONObject(config);
        preferences.edit().putString(CACHE_KEY, config).apply();
        return config;
    }

    /** Fetches the config in the background and keeps it for getServerConfigs. */
    public void loadAndCacheServerConfig() {
        new Thread(() -> {
            try {
                fetch();
            } catch (Exception ignored) {
                // The lists fetch it again when they open.
            }
        }).start();
    }

    /**
     * Answers with the fetched config, kept in the cache, or else the cached one, off the main
     * thread. Nothing is answered when neither can be had.
     */
    public void getServerConfigs(final ConfigCallback callback) {
        new Thread(() -> {
            String config;
            try {
                config = fetch();
            } catch (Exception e) {
                config = preferences.getString(CACHE_KEY, null);
            }
            try {
                callback.onConfig(new JSONObject(config));
            } catch (Exception ignored) {
            }
        }).start();
    }
}
