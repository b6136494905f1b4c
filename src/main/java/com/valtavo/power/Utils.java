package com.valtavo.power;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Shared helpers for the server lists.
 */
public class Utils {
    /**
     * Base URL of the app's server, ending with "/". App sets it from R.string.server_base_url.
     */
    public static String baseUrl = "http://127.0.0.1:8800/";

    /**
     * URL of the flag image of a country code.
     */
    public static String getIMGUrl(String countryCode) {
        return baseUrl + "flags/" + countryCode + ".png";
    }

    /**
     * Whether a server's country code can be listed at all; the lists then look it up in their
     * own country tables.
     */
    public static boolean isCountrySupported(String countryCode) {
        return !TextUtils.isEmpty(countryCode);
    }

    /**
     * Fetches a path under baseUrl, posting body as JSON when it is not null. Blocks, so callers
     * run it off the main thread. Throws for any answer other than 200.
     */
    public static byte[] fetch(String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode() + " for " + path);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                return bytes.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }
}
