/*
 * Tests the timed sleep screen (OptimizeOnTimeActivity) and its whitelist (WhiteListActivity).
 * They are reached along main, then traffic settings, then sleep, then whitelist, each built from
 * the intent the previous screen started. Sleep times are checked on screen and in NETCTRL's
 * START_TIME and END_TIME. Whitelist membership is checked in APPINFOS.T_ENABLE. loaded polls
 * until a list's asynchronous load has set its adapter. tapRowButton clicks the first visible
 * row's button and idles long enough for the row's collapse to finish.
 */
package com.telvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.entity.AdsTrafficStatistics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Timed sleep and its whitelist, opened from the traffic settings. */
public class SleepModeTest extends AppTestBase {

    private MainActivity main;

    /** The sleep screen as the traffic settings open it. */
    private ActivityController<OptimizeOnTimeActivity> openSleep() {
        // Each call starts the filter again and keeps the new main activity.
        main = startFilter().get();
        main.findViewById(R.id.open_rate_combo_btn).performClick();
        RateFlowSet settings = Robolectric.buildActivity(RateFlowSet.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        settings.findViewById(R.id.rate_youhua_appointtime_rl).performClick();
        // Built from the intent the settings screen's row started.
        return Robolectric.buildActivity(OptimizeOnTimeActivity.class, shadowOf(settings).getNextStartedActivity())
                .setup();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static AlertDialog timeDialog(Activity a) {
        a.findViewById(R.id.set_time).performClick();
        // The latest alert dialog Robolectric has seen, which is the one the click just opened.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static EditText field(AlertDialog d, int id) {
        return d.findViewById(id);
    }

    /** The list once its load has run: the load hides it until it sets the adapter. */
    private static ListView loaded(Activity a, int id) {
        ListView lv = a.findViewById(id);
        waitFor("the list", () -> {
            // Each poll moves the clock on by 50 ms.
            idleFor(50);
            // The adapter alone is not enough: the list only counts as loaded once it is visible
            // again.
            return lv.getAdapter() != null && lv.getVisibility() == View.VISIBLE;
        });
        return lv;
    }

    /** The whitelist as the sleep screen opens it, the sleep screen stopped behind it. */
    private WhiteListActivity openWhiteList(ActivityController<OptimizeOnTimeActivity> sleep) {
        sleep.get().findViewById(R.id.white_list_rl).performClick();
        // Stopping the sleep screen lets the later restart and resume take it through the path
        // that reads its list again.
        sleep.pause().stop();
        return Robolectric.buildActivity(WhiteListActivity.class, shadowOf(sleep.get()).getNextStartedActivity())
                .setup().get();
    }

    private static String name(ListView lv, int i) {
        // A freshly inflated row for index i, so the name reflects the adapter's current data.
        return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tv_nw_item_name)).getText().toString();
    }

    /** Taps a row's button as the list shows it, then lets the row's collapse run. */
    private static void tapRowButton(ListView lv, int taps) {
        // Gives the list time to lay out children, which getChildAt needs.
        idleFor(100);
        for (int i = 0; i < taps; i++) {
            // Every tap hits child 0, so a double tap presses the same row twice.
            lv.getChildAt(0).findViewById(R.id.network_btn).performClick();
        }
        // Long enough for the tapped row's collapse to finish.
        idleFor(500);
    }

    @Test
    public void sleepSwitchStoresTheTimesAndShowsThemAgain() {
        OptimizeOnTimeActivity sleep = openSleep().get();
        // With nothing stored yet, the screen shows 23:00-07:30.
        assertEquals("23:00-07:30", text(sleep, R.id.set_time));
        ToggleButton toggle = sleep.findViewById(R.id.sleep_toggle);
        assertFalse(toggle.isChecked());
        toggle.performClick();
        assertEquals("1", sql("select TIME_FLAG from NETCTRL where _id=0"));
        // Switching on stores the flag and both times.
        assertEquals("23:00|07:30", sql("select START_TIME||'|'||END_TIME from NETCTRL where _id=0"));

        AlertDialog dialog = timeDialog(sleep);
        field(dialog, R.id.start_hour).setText("1");
        field(dialog, R.id.start_min).setText("5");
        field(dialog, R.id.end_hour).setText("6");
        field(dialog, R.id.end_min).setText("45");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        // Single-digit entries are padded on display: 1 and 5 show as 01:05.
        assertEquals("01:05-06:45", text(sleep, R.id.set_time));
        assertEquals("01:05|06:45", sql("select START_TIME||'|'||END_TIME from NETCTRL where _id=0"));

        // A fresh screen with no intent has only stored data to read.
        OptimizeOnTimeActivity again = Robolectric.buildActivity(OptimizeOnTimeActivity.class).setup().get();
        assertTrue(((ToggleButton) again.findViewById(R.id.sleep_toggle)).isChecked());
        assertEquals("01:05-06:45", text(again, R.id.set_time));
    }

    @Test
    public void timeDialogRevertsBadEntriesAndCancelStoresNothing() {
        OptimizeOnTimeActivity sleep = openSleep().get();
        sleep.findViewById(R.id.sleep_toggle).performClick();
        AlertDialog dialog = timeDialog(sleep);
        EditText startHour = field(dialog, R.id.start_hour);
        // A bad entry reverts to the field's previous value: 24 goes back to 23, 60 to 00 and "x"
        // to 07.
        startHour.setText("24");
        assertEquals("23", startHour.getText().toString());
        assertEquals("请输入合法的时间", ShadowToast.getTextOfLatestToast());
        EditText startMin = field(dialog, R.id.start_min);
        startMin.setText("60");
        assertEquals("00", startMin.getText().toString());
        EditText endHour = field(dialog, R.id.end_hour);
        endHour.setText("x");
        assertEquals("07", endHour.getText().toString());
        // The toggle click raised no toast, so each of the three bad entries gave exactly one.
        assertEquals(3, ShadowToast.shownToastCount());
        // a single digit is padded when the field loses focus, an emptied one becomes 00
        startHour.setText("8");
        // Calls the focus listener directly, in place of moving the focus.
        startHour.getOnFocusChangeListener().onFocusChange(startHour, false);
        assertEquals("08", startHour.getText().toString());
        EditText endMin = field(dialog, R.id.end_min);
        endMin.setText("");
        endMin.getOnFocusChangeListener().onFocusChange(endMin, false);
        assertEquals("00", endMin.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(0);
        // Cancel leaves the shown and stored times at their starting values.
        assertEquals("23:00-07:30", text(sleep, R.id.set_time));
        assertEquals("23:00|07:30", sql("select START_TIME||'|'||END_TIME from NETCTRL where _id=0"));
    }

    @Test
    public void whitelistAddsAppsToTheSleepListAndRemoveTakesThemOut() {
        installApp("com.example.alpha", 10101, "Alpha", true);
        installApp("com.example.beta", 10102, "Beta", true);
        ActivityController<OptimizeOnTimeActivity> sleepController = openSleep();
        OptimizeOnTimeActivity sleep = sleepController.get();
        WhiteListActivity white = openWhiteList(sleepController);
        ListView all = loaded(white, R.id.all_app_lv);
        assertEquals(2, all.getAdapter().getCount());
        // Beta is the first row of the all-apps list.
        assertEquals("Beta", name(all, 0));
        tapRowButton(all, 2); // a double tap adds one app only
        assertEquals("1", sql("select T_ENABLE from APPINFOS where _id=10102"));
        assertEquals("0", sql("select T_ENABLE from APPINFOS where _id=10101"));
        // The added app leaves the all-apps list, so only Alpha remains.
        assertEquals(1, all.getAdapter().getCount());
        assertEquals("Alpha", name(all, 0));

        // back on the sleep screen the list is read again
        white.finish();
        // Restarting the stopped sleep screen makes it read its whitelist again.
        sleepController.restart().resume();
        ListView allowed = loaded(sleep, R.id.white_lv);
        assertEquals(1, allowed.getAdapter().getCount());
        assertEquals("Beta", name(allowed, 0));
        tapRowButton(allowed, 1);
        assertEquals("0", sql("select T_ENABLE from APPINFOS where _id=10102"));
        // The removed app leaves the sleep list at once.
        assertEquals(0, allowed.getAdapter().getCount());
    }

    @Test
    public void listsKeepNoRowThatIsGone() {
        installApp("com.example.alpha", 10101, "Alpha", true);
        installApp("com.example.beta", 10102, "Beta", true);
        installApp("com.example.gamma", 10103, "Gamma", true);
        installApp("com.example.delta", 10104, "Delta", true);
        ActivityController<OptimizeOnTimeActivity> sleepController = openSleep();
        OptimizeOnTimeActivity sleep = sleepController.get();
        // Beta is whitelisted directly, so the all-apps list leaves it out.
        AdsTrafficStatistics.singleTrafficStatistics().updateWhiteList(true, 10102);
        // Delta and Gamma, the whitelist's first two rows, were uninstalled while no broadcast
        // reached the app
        shadowOf(app.getPackageManager()).deletePackage("com.example.delta");
        shadowOf(app.getPackageManager()).deletePackage("com.example.gamma");
        WhiteListActivity white = openWhiteList(sleepController);
        ListView all = loaded(white, R.id.all_app_lv);
        idleFor(500); // their rows collapse together
        // Only Alpha remains: Beta is whitelisted, and Delta and Gamma are gone.
        assertEquals(1, all.getAdapter().getCount());
        assertEquals("Alpha", name(all, 0));
        // The load also removed the gone apps' APPINFOS rows.
        assertEquals("0", sql("select count(*) from APPINFOS where _id in (10103, 10104)"));

        white.finish();
        sleepController.restart().resume();
        assertEquals("Beta", name(loaded(sleep, R.id.white_lv), 0));
        // the sleep screen opened a second time takes Beta out; back on the first, its list is
        // read again
        sleepController.pause().stop();
        ActivityController<OptimizeOnTimeActivity> second = Robolectric.buildActivity(OptimizeOnTimeActivity.class).setup();
        tapRowButton(loaded(second.get(), R.id.white_lv), 1);
        // The second screen is fully torn down before the first comes back.
        second.pause().stop().destroy();
        sleepController.restart().resume();
        // The restarted first screen reads its list again and finds Beta removed.
        assertEquals(0, loaded(sleep, R.id.white_lv).getAdapter().getCount());
    }
}
