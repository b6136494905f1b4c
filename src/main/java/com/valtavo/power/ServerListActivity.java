package com.valtavo.power;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

/**
 * Hosts the server list of one protocol, flat or grouped as the intent asks, and finishes with the
 * picked server's ServerLocation as JSON in EXTRA_SERVER_LOCATION.
 */
public class ServerListActivity extends AppCompatActivity implements onServerSelectedListener {
    public static final String EXTRA_PROTOCOL = "protocol";
    public static final String EXTRA_GROUPED = "grouped";
    public static final String EXTRA_SERVER_LOCATION = "server_location";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            int protocol = getIntent().getIntExtra(EXTRA_PROTOCOL, 0);
            Fragment list = getIntent().getBooleanExtra(EXTRA_GROUPED, false)
                    ? ExpandableServerListFragment.newInstance(protocol) : ServerListFragment.newInstance(protocol);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commit();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The list is the one page shown, so it is told it is visible once its view exists, as a
        // pager tells its current page. Protocol 3 loads then.
        getSupportFragmentManager().findFragmentById(android.R.id.content).setUserVisibleHint(true);
    }

    @Override
    public void onServerSelected(ServerLocationManager.ServerLocation serverLocation) {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_SERVER_LOCATION, new Gson().toJson(serverLocation)));
        finish();
    }
}
