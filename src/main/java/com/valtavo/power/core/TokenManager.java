/*
 * Keeps a list of auth tokens as a JSON array under the "toks" key in the default shared
 * preferences, plus one cached active token held in a static field shared by every instance. Each
 * method reads the whole list with Gson, changes it and writes it all back with apply(). Marking a
 * token expired gives it a renew time one day ahead, and reprocessTokens later clears the expiry
 * once that time has passed, refilling an empty cache. Expiring or removing the cached token
 * empties the cache, so the next getActiveToken takes the first non-expired token in list order.
 */
package com.valtavo.power.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class TokenManager {
    /**
     * Static, so all instances see one active token; null means getActiveToken must scan the
     * stored list again.
     */
    private static AuthToken token;
    SharedPreferences preferences;

    /**
     * Gson writes these fields by name into the stored JSON, so renaming one changes the stored
     * keys.
     */
    static class AuthToken  {
        /**
         * Epoch milliseconds after which an expired token may be used again; 0 once it is usable.
         */
        long renewTimeMillis;
       boolean isExpired;
       String token;

        public AuthToken(String tok, boolean isExpired, long timeMillis) {
            this.token = tok;
            this.isExpired = isExpired;
            this.renewTimeMillis = timeMillis;
        }
    }
    public TokenManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Only the first construction loads the cache from storage; later instances reuse the
        // static value.
        if (token == null) getActiveToken();
    }

    /**
     * Static so it works without an instance; it also empties the cache, or getActiveToken would
     * keep returning a deleted token.
     */
    public static void clearAllTokens(SharedPreferences preferences) {
        preferences.edit().remove("toks").apply();
        token = null;
    }

    /**
     * Example: a token marked expired at time T has renewTimeMillis T + 86,400,000; a run after
     * that moment sets it usable with renewTimeMillis 0. The list is written back even when
     * nothing changed.
     */
    public static void reprocessTokens(SharedPreferences preferences) {
        Gson gson = new Gson();

        List<AuthToken> tokens = gson.fromJson(preferences.getString("toks", "[]"), new TypeToken<List<AuthToken>>(){}.getType());
        for (int i = 0; i < tokens.size(); i++) {
            AuthToken currentToken = tokens.get(i);
            if (currentToken.isExpired && currentToken.renewTimeMillis < System.currentTimeMillis()) {
                currentToken.isExpired = false;
                currentToken.renewTimeMillis = 0;
                tokens.set(i, currentToken);
                Log.d("PowerVPN", "renewed a token");
                // Only fills an empty cache; an existing active token is kept.
                if (token == null) {
                    token = currentToken;
                }

            }
        }
        preferences.edit().putString("toks", gson.toJson(tokens)).apply();
    }

    /**
     * Does the work on a new background thread and returns at once, with no completion signal.
     */
    public static void reprocessTokensAsync(final SharedPreferences preferences) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                reprocessTokens(preferences);
            }
        }).start();
    }

    public void addFreshToken(String tok) {
        Gson gson = new Gson();

        List<AuthToken> tokens = gson.fromJson(preferences.getString("toks", "[]"), new TypeToken<List<AuthToken>>(){}.getType());
        AuthToken newToken = new AuthToken(tok, false, 0);
        // Index 0, so getActiveToken, which takes the first non-expired entry, prefers the newest
        // token.
        tokens.add(0, newToken);
        preferences.edit().putString("toks", gson.toJson(tokens)).apply();
        if (tok != null ) token = newToken;
    }

    /**
     * With an empty cache, the first non-expired stored token becomes the cache; returns null when
     * the list is empty or every token is expired.
     */
    public String getActiveToken() {
        if (token == null) {
            Gson gson = new Gson();

            List<AuthToken> tokens = gson.fromJson(preferences.getString("toks", "[]"), new TypeToken<List<AuthToken>>(){}.getType());
            for (int i = 0; i < tokens.size(); i++) {
                AuthToken candidateToken = tokens.get(i);
                if (candidateToken.isExpired) continue;
                token = candidateToken;
                return  token.token;
            }
            return null;
        } else {
            return token.token;
        }
    }

    /**
     * Counts expired tokens as well as usable ones.
     */
    public int getTokenCount() {
        Gson gson = new Gson();
        return ((List<AuthToken>) gson.fromJson(preferences.getString("toks", "[]"), new TypeToken<List<AuthToken>>(){}.getType())).size();
    }

    public void markTokenExpired(String tok) {
        Gson gson = new Gson();

        List<AuthToken> tokens = gson.fromJson(preferences.getString("toks", "[]"), new TypeToken<List<AuthToken>>(){}.getType());
        // Only the first entry whose text matches is marked; with no match the list is written
        // back unchanged.
        for (int i = 0; i < tokens.size(); i++) {
            AuthToken currentToken = tokens.get(i);
            if (currentToken.token.equals(tok)) {
                currentToken.isExpired = true;
                // One day is 86,400,000 ms.
                currentToken.renewTimeMillis = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(1L, TimeUnit.DAYS); // 1 Day wait
                tokens.set(i, currentToken);
                break;
            }

        }
        preferences.edit().putString("toks", gson.toJson(tokens)).apply();
        // Empties the cache if it held this token, so the next getActiveToken moves on to another
        // usable one.
        if (token != null && token.token.equals(tok)) token = null;
    }

    public void removeToken(String tok) {
        Gson gson = new Gson();
        List<AuthToken> tokens = gson.fromJson(preferences.getString("toks", "[]"), new TypeToken<List<AuthToken>>(){}.getType());
        // Removes only the first match; later duplicates stay stored.
        for (int i = 0; i < tokens.size(); i++) {
            if (tokens.get(i).token.equals(tok)) {
                tokens.remove(i);
                break;
            }
        }
        preferences.edit().putString("toks",  gson.toJson(tokens)).apply();
        if (token != null && token.token.equals(tok)) token = null;
    }
}
