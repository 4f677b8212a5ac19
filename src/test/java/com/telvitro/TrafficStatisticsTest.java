/*
 * Checks how AdsTrafficStatistics counts traffic into the APPINFOS and NETCTRL tables, with its
 * byte counters read from ShadowUidTrafficStats. Each test seeds one app (uid 10101) and takes the
 * shared statistics object. The tests set readings on the shadow, then notifyUpdateDB turns the
 * change since the last reading into table values, which are read back through SQL. rollOver
 * writes period columns and a last-update time straight into the database, so that the next update
 * has to start periods again.
 */
package com.telvitro;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import com.entity.AdsTrafficStatistics;
import com.entity.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

@Config(shadows = ShadowUidTrafficStats.class)
public class TrafficStatisticsTest extends AppTestBase {

    private static final long MB = 1048576L;
    private static final String APP_COLUMNS = "select WDAY||MDAY||WWEEK||MWEEK||WMONTH||MMONTH from APPINFOS where _id=10101";
    private AdsTrafficStatistics stats;

    @Before
    public void seed() {
        installApp("com.example.browser", 10101, "Browser", true);
        launch();
        stats = AdsTrafficStatistics.singleTrafficStatistics();
    }

    @Test
    public void periodsStartAgainWhenTheirTimeHasPassed() {
        LocalDate today = LocalDate.now();
        // Day 27 gives 28, day 28 gives 1 and day 31 gives 4. The result is never today and never
        // a date passed since yesterday, so only the day and week rules act.
        int otherDay = today.getDayOfMonth() % 28 + 1; // a clear day that is not today
        assertEquals("111111/11", rollOver(today, otherDay));
        // Yesterday: the day starts again, the week too when today is Monday, the month not.
        String week = today.getDayOfWeek() == DayOfWeek.MONDAY ? "00" : "11";
        // The app's DAY columns drop to 0, and so does MOBILE_TOTAL, while CUR_USE stays 1 because
        // no clear day fell in between.
        assertEquals("00" + week + "11/01", rollOver(today.minusDays(1), otherDay));
        // Eight days ago, with a clear day passed since: everything starts again.
        assertEquals("000000/00", rollOver(today.minusDays(8), Math.min(today.getDayOfMonth(), 28)));
    }

    @Test
    public void appTrafficGoesToTheCurrentNetwork() {
        // Bytes read while the type is 2 land in the M columns: the switch to 1 books the 1000 so
        // far there, and later growth goes to W.
        stats.setNetworkType(2);
        ShadowUidTrafficStats.setUidBytes(10101, 800, 200);
        // What was used before the switch still counts to the mobile network.
        stats.setNetworkType(1);
        ShadowUidTrafficStats.setUidBytes(10101, 1500, 200);
        stats.notifyUpdateDB();
        // Received bytes went down though the sum grew (a reboot): the whole reading counts.
        ShadowUidTrafficStats.setUidBytes(10101, 100, 2000);
        stats.notifyUpdateDB();
        assertEquals("1000/1000/1000/1000", sql("select MTOTAL||'/'||MMONTH||'/'||MWEEK||'/'||MDAY from APPINFOS"));
        assertEquals("2800/2800/2800/2800", sql("select WTOTAL||'/'||WMONTH||'/'||WWEEK||'/'||WDAY from APPINFOS"));
    }

    @Test
    public void deviceMobileBytesCountOnlyWhileMonitoringIsOn() {
        ShadowUidTrafficStats.setMobileRxBytes(3000);
        ShadowUidTrafficStats.setMobileTxBytes(1000);
        stats.notifyUpdateDB();
        assertEquals("4000/4000", sql("select CUR_USE||'/'||MOBILE_TOTAL from NETCTRL"));
        stats.gprsManager(false);
        ShadowUidTrafficStats.setMobileRxBytes(9000);
        // The 6000 bytes of growth read while monitoring is off are never counted.
        stats.notifyUpdateDB();
        stats.gprsManager(true);
        // The counter went down (a reboot): counted from 0.
        ShadowUidTrafficStats.setMobileRxBytes(500);
        ShadowUidTrafficStats.setMobileTxBytes(0);
        stats.notifyUpdateDB();
        assertEquals("4500/4500", sql("select CUR_USE||'/'||MOBILE_TOTAL from NETCTRL"));

        // -1 keeps that figure: (100, 20) sets 100 MB and 20 MB, (-1, 5) sets only the used 5 MB,
        // and (200, -1) sets only the 200 MB total.
        stats.recalibrateGPRS(100, 20);
        assertEquals(100 * MB + "/" + 20 * MB, sql("select MAX_TRAFFIC||'/'||CUR_USE from NETCTRL"));
        stats.recalibrateGPRS(-1, 5);
        assertEquals(100 * MB + "/" + 5 * MB, sql("select MAX_TRAFFIC||'/'||CUR_USE from NETCTRL"));
        stats.recalibrateGPRS(200, -1);
        assertEquals(200 * MB + "/" + 5 * MB, sql("select MAX_TRAFFIC||'/'||CUR_USE from NETCTRL"));
        // After a calibration only new traffic is added.
        ShadowUidTrafficStats.setMobileRxBytes(700);
        // getUsedTraffic adds the counter's growth since the last reading without an update: 700 −
        // 500 = 200 bytes on top of the 5 MB.
        assertEquals(String.valueOf(5 * MB + 200), stats.getUsedTraffic());
    }

    @Test
    public void dailyAllowanceSpreadsTheWarningOverTheDaysLeft() {
        LocalDate today = LocalDate.now();
        // A clear day that is not after today moves to next month. On the 20th, for example, day
        // 28 is 8 days off, so the allowance is 314572800 / 8 = 39321600 bytes.
        for (int clearDay : new int[] {1, Math.min(today.getDayOfMonth(), 28), 28}) {
            stats.setClearDay(clearDay);
            LocalDate next = today.withDayOfMonth(clearDay);
            if (!next.isAfter(today)) {
                next = next.plusMonths(1);
            }
            long days = ChronoUnit.DAYS.between(today, next);
            assertEquals("clear day " + clearDay, String.valueOf(300 * MB / days), stats.setMaxTrafficValue(1, 300));
        }
        // The switch alone keeps the value.
        assertEquals(stats.getTodayWaringTraffic(), stats.setMaxTrafficValue(0, -1));
        assertEquals("0/300", sql("select THRESHOLD_FLAG||'/'||THRESHOLD_VALUE from NETCTRL"));
    }

    /** Every period column set to 1, the last count at the start of the given day; then an update. */
    private String rollOver(LocalDate last, int clearDay) {
        ContentValues apps = new ContentValues();
        for (String column : new String[] {"WDAY", "MDAY", "WWEEK", "MWEEK", "WMONTH", "MMONTH"}) {
            apps.put(column, 1);
        }
        ContentValues ctrl = new ContentValues();
        ctrl.put("MOBILE_TOTAL", 1);
        ctrl.put("CUR_USE", 1);
        ctrl.put("ACCOUNT_DAY", clearDay);
        ctrl.put("LAST_TIME", last.atStartOfDay().format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss")));
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        try {
            db.update("APPINFOS", apps, null);
            db.update("NETCTRL", ctrl, "_id=0");
        } finally {
            DatabaseHelper.destoryInstance();
        }
        stats.notifyUpdateDB();
        return sql(APP_COLUMNS) + "/" + sql("select MOBILE_TOTAL||CUR_USE from NETCTRL");
    }
}
