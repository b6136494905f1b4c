package com.valtavo.power.mel;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valtavo.power.Utils;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

/**
 * Client of the mel provider's server list. The server answers {"iv": ..., "data": ...}, the list
 * AES-encrypted as AESEncryptor decrypts it. It answers off the main thread.
 */
public class MelAPI {

    public interface onServerListLoadedListener {
        void onServerListLoaded(List<MelServerLocations> locations);

        void onServerListFailed();
    }

    /**
     * Fails when the list cannot be fetched, does not decrypt or does not parse.
     */
    public static void getServerList(final Context context, final onServerListLoadedListener listener) {
        new Thread(() -> {
            List<MelServerLocations> locations;
            try {
                JSONObject response = new JSONObject(new String(Utils.fetch("mel/servers", null), StandardCharsets.UTF_8));
                String list = AESEncryptor.Decrypt(context, response.getString("iv"), Base64.decode(response.getString("data"), Base64.DEFAULT));
                if (list == null) throw new IllegalStateException("list does not decrypt");
                locations = new Gson().fromJson(list, new TypeToken<List<MelServerLocations>>() {
                }.getType());
            } catch (Exception e) {
                listener.onServerListFailed();
                return;
            }
            listener.onServerListLoaded(locations);
        }).start();
    }
}
