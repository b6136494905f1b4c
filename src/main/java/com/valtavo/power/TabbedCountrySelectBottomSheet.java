/*
 * Shows a bottom sheet with a row of tabs above a single list view, and swaps the list's adapter
 * whenever a different tab is picked. The caller builds it with a tab count, then must pass
 * exactly that many adapters to setAdapters and set both listeners before the sheet reaches
 * onActivityCreated. That step indexes the adapters, shows the first one and selects the preset
 * tab. onCreateView builds the tabs.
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

import com.google.android.material.tabs.TabLayout;
import com.powervpn.R;

public class TabbedCountrySelectBottomSheet extends CancelListenerBottomSheetFragment {

    ListView listView;
    BaseAdapter[] adapters;

    /**
     * The only constructor replaces this default.
     */
    private int number_of_tabs = 2;

    TabLayout tabLayout;
    /**
     * Zero leaves the first tab showing, because onActivityCreated selects a tab only when this is
     * greater than zero.
     */
    int selected_tab = 0;

    public TabbedCountrySelectBottomSheet(int number_of_tabs) {
        this.number_of_tabs = number_of_tabs;
    }


    public interface OnItemClickListener {
        /**
         * callback when an item is clicked
         *
         * @param position the position of item which is clicked
         * @param tab      the currently selected tab
         */
        void onItemClick(int position, int tab);
    }

    public interface OnTabChangeListener {
        /**
         * callback when a tab is selected
         *
         * @param tab the position of the selected tab
         */
        void onTabChanged(int tab);
    }

    OnTabChangeListener tablistener;

    OnItemClickListener listener;


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // Registered before the preset tab is selected below, so that selection also swaps the
        // adapter and notifies tablistener.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {


            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab position indexes the adapters array directly, so its length must match
                // the tab count, which setAdapters enforces.
                listView.setAdapter(adapters[tab.getPosition()]);
                tablistener.onTabChanged(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        listView.setAdapter(adapters[0]);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                //noinspection ConstantConditions
                listener.onItemClick(i, tabLayout.getSelectedTabPosition());
            }
        });

        // TabLayout already marks the first added tab as selected, so only a later tab needs an
        // explicit select; e.g. selected_tab 1 shows adapters[1] and calls onTabChanged(1).
        if (selected_tab > 0) {
            tabLayout.getTabAt(selected_tab).select();
        }

    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tabbed_bottom_sheet, container, false);

        listView = view.findViewById(R.id.countryList);
        tabLayout = view.findViewById(R.id.tab_layout);

        // Labels count from 1 while positions count from 0: three tabs give "Region #1" to "Region
        // #3" at positions 0 to 2.
        for (int i = 1; i <= number_of_tabs; i++) {
            tabLayout.addTab(tabLayout.newTab().setText("Region #" + i));
        }


        return view;
    }

    public void setAdapters(BaseAdapter[] adapter) {
        // For example, a sheet built for three tabs rejects an array of two adapters.
        if (adapter.length != number_of_tabs) {
            throw new RuntimeException("number of adapter are not equal to number of tabs");
        }
        this.adapters = adapter;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setOnTabChangeListener(OnTabChangeListener listener) {
        this.tablistener = listener;
    }

    public void setSelectedTab(int tab) {
        this.selected_tab = tab;
    }

    /**
     * Committing with state loss lets the sheet be added after the host has saved its state, at
     * the cost that this add may not survive a restore.
     */
    public void showAllowingStateLoss(FragmentManager fragmentManager, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }


}
