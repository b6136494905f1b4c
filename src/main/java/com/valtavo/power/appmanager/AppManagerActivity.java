/*
 * Builds one list row per installed package that has a launcher activity, and checks the rows
 * whose packages are saved in preferences. Each click stores the new choice at once; MainActivity
 * then limits a started connection to the saved packages unless the set is empty.
 */
package com.valtavo.power.appmanager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.powervpn.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the installed launchable apps with a check each. The checked apps are the ones that go
 * through the VPN; their package names are kept in preferences under KEY_ALLOWED_APPS.
 */
public class AppManagerActivity extends AppCompatActivity {
    public static final String KEY_ALLOWED_APPS = "vpn_allowed_apps";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_manager);

        PackageManager packageManager = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<String> packages = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (ResolveInfo info : packageManager.queryIntentActivities(launcher, 0)) {
            String packageName = info.activityInfo.packageName;
            // An app with several launcher activities is listed once; packages and labels grow
            // together, so a row's position indexes both.
            if (packages.contains(packageName)) continue;
            packages.add(packageName);
            labels.add(info.loadLabel(packageManager).toString());
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        ListView list = findViewById(R.id.app_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        Set<String> allowed = preferences.getStringSet(KEY_ALLOWED_APPS, new HashSet<String>());
        // Restores saved checks by position; saved packages that are no longer installed simply
        // match no row.
        for (int i = 0; i < packages.size(); i++) list.setItemChecked(i, allowed.contains(packages.get(i)));

        list.setOnItemClickListener((parent, view, position, id) -> {
            // Works on a copy, since the set that getStringSet returns must not be changed in
            // place.
            Set<String> checked = new HashSet<>(preferences.getStringSet(KEY_ALLOWED_APPS, new HashSet<String>()));
            if (list.isItemChecked(position)) checked.add(packages.get(position));
            else checked.remove(packages.get(position));
            // apply saves in the background; an empty set leaves the profile's app rules as parsed
            // when MainActivity starts it.
            preferences.edit().putStringSet(KEY_ALLOWED_APPS, checked).apply();
        });
    }
}
