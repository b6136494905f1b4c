/*
 * Checks that AppManagerActivity lists launcher apps by label and saves the apps the user checks
 * in the default shared preferences under vpn_allowed_apps. A fresh activity is expected to show
 * those apps checked again, and a second click is expected to uncheck them. Two launcher entries
 * are registered with Robolectric's package manager before any activity starts. Each start() call
 * builds a new activity, which acts as a restart.
 */
package com.valtavo.power.appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.powervpn.R;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppManagerActivityTest {

    /**
     * Builds a new AppManagerActivity through setup(), which creates, starts and resumes it, then
     * returns its app list; each call is a fresh launch that reads the saved preference.
     */
    private static ListView start() {
        return Robolectric.buildActivity(AppManagerActivity.class).setup().get().findViewById(R.id.app_list);
    }

    @Test
    public void checkedAppIsKeptAcrossRestarts() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (String app : new String[]{"org.browser", "org.mail"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app;
            // The label drops the first four characters, "org.", so "org.mail" shows as "mail";
            // rows are checked by these labels.
            info.nonLocalizedLabel = app.substring(4);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, info);
        }

        ListView list = start();
        // "mail" is expected at position 1, so the later clicks and checks at 1 and 0 refer to
        // mail and browser.
        assertEquals("mail", list.getItemAtPosition(1));
        shadowOf(list).performItemClick(1);
        // The click is expected to save the package name, not the label, as the only member of the
        // set.
        assertEquals(Set.of("org.mail"), PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getStringSet("vpn_allowed_apps", null));

        list = start();
        assertFalse(list.isItemChecked(0));
        assertTrue(list.isItemChecked(1));
        // Clicking the checked row again is expected to remove it, so the third start shows it
        // unchecked.
        shadowOf(list).performItemClick(1);
        assertFalse(start().isItemChecked(1));
    }
}
