/*
 * Tests the app's broadcast receivers and the VPN service's warning toasts while the filter is
 * running. Package add and remove broadcasts keep APPINFOS and PROTECTED in step with the
 * installed packages. Connectivity broadcasts decide which network's column new uid traffic is
 * counted in. trafficOutOfUsed on the running VpnRouterService posts warnings that its message
 * handler turns into toasts. packageBroadcast and connect each send a broadcast and then run the
 * main looper, so the receivers finish before any assertion.
 */
package com.telvitro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;

import com.entity.AdsTrafficStatistics;
import com.entity.DatabaseHelper;
import com.services.VpnRouterService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * Makes uid counters come from setUidBytes.
 */
@Config(shadows = ShadowUidTrafficStats.class)
public class ReceiversTest extends AppTestBase {

    @Before
    public void filterOn() {
        // Every test starts with Browser at uid 10101 and the filter already on.
        installApp("com.example.browser", 10101, "Browser", true);
        startFilter();
    }

    @Test
    public void installedAndRemovedPackagesAreKeptInStep() {
        installApp("com.android.vending", 10201, "Store", true);
        installApp("com.tencent.mm", 10202, "Chat", true);
        // The packages are already installed in the shadow package manager, so the receiver can
        // read their names.
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.android.vending", false);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.tencent.mm", false);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.telvitro", false);
        assertEquals("Store", sql("select APPNAME from APPINFOS where _id=10201"));
        // The two packages get different P_ENABLE values, 0 and 1.
        assertEquals("0", sql("select P_ENABLE from PROTECTED where _id=10201"));
        assertEquals("Chat", sql("select APPNAME from APPINFOS where _id=10202"));
        assertEquals("1", sql("select P_ENABLE from PROTECTED where _id=10202"));
        // The app's own package gets no row.
        assertEquals("0", sql("select count(*) from APPINFOS where APPPACAGENAME='com.telvitro'"));

        shadowOf(app.getPackageManager()).deletePackage("com.android.vending");
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.android.vending", false);
        // The sum of the two counts is 0 only if both rows are gone.
        assertEquals("0", sql("select (select count(*) from APPINFOS where _id=10201) + (select count(*) from PROTECTED where _id=10201)"));
        assertEquals("1", sql("select P_ENABLE from PROTECTED where _id=10202"));

        // an update (a removal, then an add, both replacing) keeps the user's choices for the app
        ContentValues unprotected = new ContentValues();
        unprotected.put("P_ENABLE", 0);
        DatabaseHelper.getInstance(app).update("PROTECTED", unprotected, "_id=?", "10202");
        DatabaseHelper.destoryInstance();
        // Whitelists uid 10202, which shows as T_ENABLE 1 below.
        AdsTrafficStatistics.singleTrafficStatistics().updateWhiteList(true, 10202);
        // Both broadcasts carry EXTRA_REPLACING true.
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.tencent.mm", true);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.tencent.mm", true);
        assertEquals("0", sql("select P_ENABLE from PROTECTED where _id=10202"));
        assertEquals("1", sql("select T_ENABLE from APPINFOS where _id=10202"));
    }

    @Test
    public void trafficCountsToTheNetworkLastConnected() {
        // Before any connectivity broadcast, these 100 bytes count as mobile.
        ShadowUidTrafficStats.setUidBytes(10101, 100, 0); // used on the mobile network
        connect(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowUidTrafficStats.setUidBytes(10101, 300, 100);
        AdsTrafficStatistics.singleTrafficStatistics().notifyUpdateDB();
        // No network: the type is kept.
        connect(null);
        ShadowUidTrafficStats.setUidBytes(10101, 500, 100);
        AdsTrafficStatistics.singleTrafficStatistics().notifyUpdateDB();
        // The total is 500 + 100 = 600 bytes. Mobile keeps its 100, and WLAN gets 600 - 100 = 500,
        // including the 200 bytes used while there was no network.
        assertEquals("500/100", sql("select WMONTH||'/'||MMONTH from APPINFOS where _id=10101"));
    }

    @Test
    public void engineWarningsShowTheirToast() throws Exception {
        VpnRouterService service = null;
        // Finds the running service among Setting's listeners. If there are several, the last
        // match wins.
        for (Setting.Listener listener : Setting.getInstance().mListeners) {
            if (listener instanceof VpnRouterService) {
                service = (VpnRouterService) listener;
            }
        }
        // The handler is a private field, so it is read by reflection.
        Field field = VpnRouterService.class.getDeclaredField("mMsgManagerHandler");
        field.setAccessible(true);
        // An effectively final copy that the lambda below can capture.
        VpnRouterService running = service;
        // The handler is set once the service's message thread is running, so the test waits for
        // it.
        waitFor("the message thread", () -> handler(field, running) != null);
        Handler handler = handler(field, service);
        int shown = ShadowToast.shownToastCount();

        service.trafficOutOfUsed(0);
        waitFor("the daily warning", () -> ShadowToast.shownToastCount() == shown + 1);
        assertEquals("您今天使用的流量已达到预警值", ShadowToast.getTextOfLatestToast());
        // Another type shows nothing: the monthly warning after it is the only next toast.
        service.trafficOutOfUsed(2);
        // Type 2 shows no toast, so the wait is for the handler's queue to hold no message with
        // what 135.
        waitFor("the other type handled", () -> !handler.hasMessages(135));
        service.trafficOutOfUsed(1);
        waitFor("the monthly warning", () -> ShadowToast.shownToastCount() > shown + 1);
        assertEquals("您本月使用的流量已达到预警值", ShadowToast.getTextOfLatestToast());
        // Exactly two toasts in all, so type 2 added none.
        assertEquals(shown + 2, ShadowToast.shownToastCount());
    }

    private static Handler handler(Field field, Object service) {
        try {
            return (Handler) field.get(service);
        } catch (IllegalAccessException e) {
            // Turns the checked reflection error into a test failure.
            throw new AssertionError(e);
        }
    }

    private void packageBroadcast(String action, String pkg, boolean replacing) {
        // Uses a "package:" data URI with EXTRA_REPLACING set, the way package broadcasts carry
        // them.
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_REPLACING, replacing));
        // Lets the receivers run before the caller asserts.
        idleFor(0);
    }

    private void connect(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null NetworkInfo means no active network.
        shadowOf(cm).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleFor(0);
    }
}
