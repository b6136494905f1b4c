/*
 * Checks TabbedCountrySelectBottomSheet, which is built with a tab count and given one list
 * adapter per tab. The selected tab's adapter feeds the list, and each click reports its position
 * with the tab index. The sheet is shown through the activity's fragment manager, and the looper
 * is idled so its views exist before tabLayout and listView are touched.
 */
package com.valtavo.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabbedCountrySelectBottomSheetTest {

    @Test
    public void rowClickAndTabChangeReportTheTab() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        BaseAdapter first = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"us", "de"});
        BaseAdapter second = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"jp"});
        List<String> events = new ArrayList<>();

        // Two tabs, so the adapters array must have two entries.
        TabbedCountrySelectBottomSheet sheet = new TabbedCountrySelectBottomSheet(2);
        sheet.setAdapters(new BaseAdapter[]{first, second});
        sheet.setOnItemClickListener((position, tab) -> events.add("click " + position + " tab " + tab));
        sheet.setOnTabChangeListener(tab -> events.add("tab " + tab));
        sheet.showAllowingStateLoss(activity.getSupportFragmentManager(), "sheet");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, sheet.tabLayout.getTabCount());
        // Tab labels count from one, so index 1 reads Region #2.
        assertEquals("Region #2", sheet.tabLayout.getTabAt(1).getText().toString());
        assertSame(first, sheet.listView.getAdapter());
        sheet.listView.performItemClick(null, 1, 1);

        // Selecting the second tab swaps in its adapter and fires the tab listener before the next
        // click.
        sheet.tabLayout.getTabAt(1).select();
        assertSame(second, sheet.listView.getAdapter());
        sheet.listView.performItemClick(null, 0, 0);

        // Each click reports its position with the tab open at that moment, in event order.
        assertEquals(List.of("click 1 tab 0", "tab 1", "click 0 tab 1"), events);
    }

    @Test
    public void refusesAdaptersUnequalToTabs() {
        TabbedCountrySelectBottomSheet sheet = new TabbedCountrySelectBottomSheet(3);
        // An array of two, even with null entries, is refused for a sheet of three tabs.
        assertThrows(RuntimeException.class, () -> sheet.setAdapters(new BaseAdapter[2]));
    }
}
