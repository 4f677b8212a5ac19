/*
 * Tests the per-app ranking screen (RateOptimizeActivity), with ShadowUidTrafficStats supplying
 * each uid's byte counters. threeApps installs three apps, writes earlier month and week totals
 * into APPINFOS, and sets today's uid bytes so that each sort (month, week, day) gives a different
 * order. open starts the screen from the main activity's button. rows waits until the asynchronous
 * load has enabled the row toggles, then turns each adapter row into "name figure". The tests
 * click sort labels, tabs, row toggles and the master switch, then compare the rows and the
 * APPINFOS and NETCTRL columns.
 */
package com.telvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.entity.AdsTrafficStatistics;
import com.entity.DatabaseHelper;
import com.quavenor.Helper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The per-app ranking, opened from the main screen while the filter is on. */
@Config(shadows = ShadowUidTrafficStats.class)
public class RateOptimizeTest extends AppTestBase {

    /**
     * Bytes per megabyte. MMONTH and MWEEK hold bytes, shown as figures such as "10.00MB".
     */
    private static final long MB = 1048576;
    /**
     * The main activity whose button open clicks. Each test sets it before calling open.
     */
    private MainActivity main;

    /** Alpha, Beta, Gamma: month order A B C, week B C A; today's use (2, 1, 3 KB) orders the day C A B. */
    private void threeApps() {
        installApp("com.example.alpha", 10101, "Alpha", true);
        installApp("com.example.beta", 10102, "Beta", true);
        installApp("com.example.gamma", 10103, "Gamma", true);
        main = startFilter().get();
        // use counted on earlier days of this month / week
        earlier(10101, 10 * MB, 0);
        earlier(10102, 6 * MB, 5 * MB);
        earlier(10103, 3 * MB, 2 * MB);
        // Today's receive plus send: Alpha 2048 bytes (2 KB), Beta 1024 (1 KB), Gamma 3072 (3 KB).
        ShadowUidTrafficStats.setUidBytes(10101, 1024, 1024);
        ShadowUidTrafficStats.setUidBytes(10102, 512, 512);
        ShadowUidTrafficStats.setUidBytes(10103, 2048, 1024);
    }

    private void earlier(int uid, long month, long week) {
        ContentValues values = new ContentValues();
        values.put("MMONTH", month);
        values.put("MWEEK", week);
        // APPINFOS rows are keyed by uid in _id.
        DatabaseHelper.getInstance(app).update("APPINFOS", values, "_id=?", String.valueOf(uid));
        // Releases the shared helper instance once the direct write is done.
        DatabaseHelper.destoryInstance();
    }

    private RateOptimizeActivity open() {
        main.findViewById(R.id.open_rate_optimize_btn).performClick();
        // Built from the intent the button started, so the screen gets what that intent carries.
        return Robolectric.buildActivity(RateOptimizeActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
    }

    private static ToggleButton toggle(ListView lv, int i) {
        // A null convertView makes the adapter inflate a fresh row. The row then reflects the
        // adapter's current data and its own listeners, not a recycled view.
        return lv.getAdapter().getView(i, null, lv).findViewById(R.id.network_toggle);
    }

    /** "name figure" per row, once the load the last click asked for is done. */
    private static List<String> rows(ListView lv) {
        // Runs what the last click posted before polling starts.
        idleFor(0);
        // the toggles are enabled only by the load that refreshed the counts
        waitFor("the refreshed list", () -> {
            // Each poll moves the clock on by 100 ms so the background load can finish.
            idleFor(100);
            // An enabled first toggle is what marks the refreshed load, not just any adapter.
            return lv.getAdapter() != null && lv.getAdapter().getCount() > 0 && toggle(lv, 0).isEnabled();
        });
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            rows.add(((TextView) v.findViewById(R.id.tv_nw_item_name)).getText() + " "
                    + ((TextView) v.findViewById(R.id.tv_nw_item_content)).getText());
        }
        return rows;
    }

    @Test
    public void mobilePageRanksByUseAndKeepsTheSortChosen() {
        threeApps();
        RateOptimizeActivity screen = open();
        ListView phone = screen.findViewById(R.id.phone_lv);
        // Month sort: MMONTH descending. Alpha's extra 2 KB today does not move its two-decimal MB
        // figure.
        assertEquals(Arrays.asList("Alpha 10.00MB", "Beta 6.00MB", "Gamma 3.00MB"), rows(phone));
        screen.findViewById(R.id.rate_w_type_txt).performClick();
        // Week figures include today's bytes: Alpha's 0 MB plus 2 KB shows as 2.00KB, below
        // Gamma's 2 MB.
        assertEquals(Arrays.asList("Beta 5.00MB", "Gamma 2.00MB", "Alpha 2.00KB"), rows(phone));
        screen.findViewById(R.id.rate_d_type_txt).performClick();
        // Day sort uses today's bytes alone: Gamma 2048 + 1024 = 3072 bytes shows as 3.00KB.
        assertEquals(Arrays.asList("Gamma 3.00KB", "Alpha 2.00KB", "Beta 1.00KB"), rows(phone));
        // The day sort is stored as 2 in the "sortType" setting, which the next open reads.
        assertEquals(2, Helper.ReadConfigIntData(app, "sortType", 0));

        // the next visit starts with the day sort
        RateOptimizeActivity again = open();
        assertEquals("今日流量使用排行", ((TextView) again.findViewById(R.id.rate_type_txt)).getText().toString());
        assertEquals("Gamma 3.00KB", rows(again.findViewById(R.id.phone_lv)).get(0));
    }

    @Test
    public void wlanPageListsWlanUse() {
        installApp("com.example.alpha", 10101, "Alpha", true);
        installApp("com.example.beta", 10102, "Beta", true);
        main = startFilter().get();
        // Network type 1 makes the counted bytes go to WLAN, as the mobile page's 0KB rows below
        // show.
        AdsTrafficStatistics.singleTrafficStatistics().setNetworkType(1);
        ShadowUidTrafficStats.setUidBytes(10101, 1024, 0);
        // Beta 4096 + 1024 = 5120 bytes, shown as 5.00KB, which puts it above Alpha's 1024.
        ShadowUidTrafficStats.setUidBytes(10102, 4096, 1024);
        RateOptimizeActivity screen = open();
        // Waits for the mobile page's load before switching tabs.
        rows(screen.findViewById(R.id.phone_lv));
        screen.findViewById(R.id.tab_two).performClick();
        assertEquals(Arrays.asList("Beta 5.00KB", "Alpha 1.00KB"), rows(screen.findViewById(R.id.wifi_lv)));
        // nothing went over the mobile network
        screen.findViewById(R.id.tab_one).performClick();
        // A zero figure shows as "0KB", with no decimals.
        assertEquals(Arrays.asList("Beta 0KB", "Alpha 0KB"), rows(screen.findViewById(R.id.phone_lv)));
    }

    @Test
    public void appSwitchIsStoredWithOneTipPerKind() {
        threeApps();
        RateOptimizeActivity screen = open();
        ListView phone = screen.findViewById(R.id.phone_lv);
        rows(phone);
        // Row 0 under the month sort is Alpha, uid 10101.
        toggle(phone, 0).performClick();
        assertEquals("0", sql("select MOBILE_ENABLE from APPINFOS where _id=10101"));
        assertEquals("点击关闭后，该应用将不能连接移动网络", ShadowToast.getTextOfLatestToast());
        toggle(phone, 1).performClick();
        assertEquals("0", sql("select MOBILE_ENABLE from APPINFOS where _id=10102"));
        // Turning off a second app shows no new toast: one tip per kind and network.
        assertEquals(1, ShadowToast.shownToastCount());
        // the row keeps its new state when drawn again, and switching back on has its own tip
        ToggleButton alpha = toggle(phone, 0);
        assertFalse(alpha.isChecked());
        alpha.performClick();
        assertEquals("1", sql("select MOBILE_ENABLE from APPINFOS where _id=10101"));
        assertEquals("点击开启后，该应用将允许连接移动网络", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.tab_two).performClick();
        ListView wifi = screen.findViewById(R.id.wifi_lv);
        rows(wifi);
        // Row 2 on the WLAN list is Alpha, as the WIFI_ENABLE check shows. A WLAN tip appears even
        // though a mobile tip was already shown.
        toggle(wifi, 2).performClick();
        assertEquals("0", sql("select WIFI_ENABLE from APPINFOS where _id=10101"));
        // The WLAN switch leaves the app's mobile flag alone.
        assertEquals("1", sql("select MOBILE_ENABLE from APPINFOS where _id=10101"));
        assertEquals("点击关闭后，该应用将不能连接WLAN网络", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void masterSwitchIsStoredPerNetworkAndLocksTheRows() {
        threeApps();
        RateOptimizeActivity screen = open();
        ListView phone = screen.findViewById(R.id.phone_lv);
        rows(phone);
        screen.findViewById(R.id.tab_two).performClick();
        ListView wifi = screen.findViewById(R.id.wifi_lv);
        rows(wifi);
        ToggleButton master = screen.findViewById(R.id.master_toggle);
        assertTrue(master.isChecked());
        master.performClick();
        // Only the WLAN page's flag changes. MOBILE_FLAG stays 1.
        assertEquals("0", sql("select WIFI_FLAG from NETCTRL where _id=0"));
        assertEquals("1", sql("select MOBILE_FLAG from NETCTRL where _id=0"));
        // While the master switch is off, rows are disabled and drawn unchecked, whatever their
        // stored flag.
        assertFalse(toggle(wifi, 0).isEnabled());
        assertFalse(toggle(wifi, 0).isChecked());
        // the per-app flags stay as they were
        assertEquals("1", sql("select WIFI_ENABLE from APPINFOS where _id=10101"));

        // the mobile page keeps its own switch
        screen.findViewById(R.id.tab_one).performClick();
        // The same master switch view serves both tabs and shows each page's own flag.
        assertTrue(master.isChecked());
        assertTrue(toggle(phone, 0).isEnabled());

        // next visit: the WLAN page shows the stored off state
        RateOptimizeActivity again = open();
        rows(again.findViewById(R.id.phone_lv));
        // The WLAN tab is chosen only after the mobile load is done, as in the first visit.
        again.findViewById(R.id.tab_two).performClick();
        assertFalse(((ToggleButton) again.findViewById(R.id.master_toggle)).isChecked());
    }

    @Test
    public void appsThatAreGoneLeaveTheRanking() {
        threeApps();
        // Alpha and Beta, the first two rows, were uninstalled while no broadcast reached the app
        shadowOf(app.getPackageManager()).deletePackage("com.example.alpha");
        shadowOf(app.getPackageManager()).deletePackage("com.example.beta");
        ListView phone = open().findViewById(R.id.phone_lv);
        // One second covers both collapses. A smaller wait would leave the rows in place.
        idleFor(1000); // their rows collapse together
        assertEquals(Arrays.asList("Gamma 3.00MB"), rows(phone));
        // Opening the screen also removed the gone apps' APPINFOS rows.
        assertEquals("0", sql("select count(*) from APPINFOS where _id in (10101, 10102)"));
    }

    @Test
    public void masterSwitchShowsTheStoredStateOnOpen() {
        threeApps();
        RateOptimizeActivity screen = open();
        ListView phone = screen.findViewById(R.id.phone_lv);
        rows(phone);
        // MOBILE_FLAG is "1" and the rows are usable, so the switch must show on
        assertTrue(toggle(phone, 0).isEnabled());
        assertTrue(((ToggleButton) screen.findViewById(R.id.master_toggle)).isChecked());
    }
}
