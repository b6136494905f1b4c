/*
 * Tests TokenManager's token list, which is kept in the default shared preferences. The tests
 * cover newest-first choice of the active token, expiry, removal, counting and clearing. An
 * expired token is expected to stay hidden until its renew time has passed and reprocessTokens
 * runs. setUp clears all tokens first, so each test starts from an empty list.
 */
package com.valtavo.power.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenManagerTest {
    /**
     * Passed to the static TokenManager calls, which take the preferences directly instead of a
     * manager instance.
     */
    SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        TokenManager.clearAllTokens(prefs);
    }

    @Test
    public void expiredTokenGivesWayAndReturnsAfterADay() {
        TokenManager manager = new TokenManager(RuntimeEnvironment.getApplication());
        manager.addFreshToken("old");
        manager.addFreshToken("new");
        // Newest first.
        assertEquals("new", manager.getActiveToken());

        // Expiring the active token makes the next newest, "old", active.
        manager.markTokenExpired("new");
        assertEquals("old", manager.getActiveToken());

        // Not yet a day: reprocessing keeps it expired.
        TokenManager.reprocessTokens(prefs);
        // With both tokens expired, no token is active and getActiveToken gives null.
        manager.markTokenExpired("old");
        assertNull(manager.getActiveToken());

        // Move the renew time of "new" into the past, as a day later.
        List<TokenManager.AuthToken> tokens = new Gson().fromJson(prefs.getString("toks", "[]"), new TypeToken<List<TokenManager.AuthToken>>(){}.getType());
        // One millisecond before now puts the renew time just in the past without waiting a day.
        tokens.get(0).renewTimeMillis = System.currentTimeMillis() - 1;
        // commit writes synchronously, so reprocessTokens on the next line reads the changed list.
        prefs.edit().putString("toks", new Gson().toJson(tokens)).commit();
        TokenManager.reprocessTokens(prefs);
        assertEquals("new", manager.getActiveToken());
    }

    @Test
    public void removeCountAndClear() {
        TokenManager manager = new TokenManager(RuntimeEnvironment.getApplication());
        manager.addFreshToken("a");
        manager.addFreshToken("b");
        manager.addFreshToken("c");
        assertEquals(3, manager.getTokenCount());
        assertEquals("c", manager.getActiveToken());

        // Removing the active token is expected to make the previously added "b" active and drop
        // the count to 2.
        manager.removeToken("c");
        assertEquals(2, manager.getTokenCount());
        assertEquals("b", manager.getActiveToken());

        // Clearing through the preferences is expected to empty what the existing manager instance
        // reports as well.
        TokenManager.clearAllTokens(prefs);
        assertEquals(0, manager.getTokenCount());
        assertNull(manager.getActiveToken());
    }
}
