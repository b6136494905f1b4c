/*
 * Shows a list of countries in a bottom sheet, using an adapter and a click listener that the
 * owner hands in beforehand. onCreateView reads both fields once when it builds the view, and
 * showAllowingStateLoss adds the sheet through a transaction that may commit after the host has
 * saved its state.
 */
package com.valtavo.power;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.powervpn.R;

/**
 * Bottom sheet listing the countries of one adapter; a tap goes to the item click listener.
 */
public class CountrySelectBottomSheet extends CancelListenerBottomSheetFragment {

    ListView listView;
    BaseAdapter adapter;
    AdapterView.OnItemClickListener listener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View temp = inflater.inflate(R.layout.country_select_bottom_sheet, container, false);
        listView = temp.findViewById(R.id.countryList);
        // setAdapter and setOnItemClickListener must be called before this runs; a later call only
        // changes the field, not the list already built.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listener);
        return temp;
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }

    public void showAllowingStateLoss(FragmentManager fragmentManager, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(this, tag);
        // Unlike commit, this does not throw once the host's state is saved, but the sheet can be
        // lost if the activity is then restored.
        transaction.commitAllowingStateLoss();
    }
}
