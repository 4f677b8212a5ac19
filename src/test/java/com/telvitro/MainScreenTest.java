/*
 * Drives the main screen through its states and reads back what it draws. netctrl writes traffic
 * figures straight into NETCTRL row 0, and a pause and resume then makes the screen read them
 * again. remaining decodes the three digit images and the unit image by matching each view's
 * bitmap against the known drawables by their centre pixel. The notification is looked up under
 * the app_name id and inflated into a throwaway FrameLayout so its texts and images can be
 * checked. Tests either stay off, with consent refused, or go through startFilter for the on
 * state.
 */
package com.telvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.entity.DatabaseHelper;
import com.quavenor.Helper;
import com.services.VpnRouterService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen, starting and stopping the filter and the notification. */
public class MainScreenTest extends AppTestBase {

    /**
     * Bytes per megabyte; 1024 * 1024 fits in an int before it is widened to long.
     */
    private static final long MB = 1024 * 1024;
    /**
     * The index equals the digit value, which remaining relies on when it appends d.
     */
    private static final int[] DIGITS = {R.drawable.num_zero, R.drawable.num_one, R.drawable.num_two,
            R.drawable.num_three, R.drawable.num_four, R.drawable.num_five, R.drawable.num_six,
            R.drawable.num_seven, R.drawable.num_eight, R.drawable.num_nine};

    @Test
    public void showsRemainingAndTodayAndRefreshesOnResume() {
        // Built but not yet set up, so the figures written next are already in place when the
        // screen first reads them.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch());
        netctrl(500 * MB, 200 * MB, 2000000);
        MainActivity main = controller.setup().get();
        View root = main.getWindow().getDecorView();
        // 500 MB bought minus 200 MB used leaves 300 MB, drawn as the digits 3, 0, 0 with the M
        // unit.
        assertEquals("300M", remaining(main));
        // 2000000 bytes is about 1.91 MB, shown rounded as 2MB.
        assertEquals("2MB", text(root, R.id.rate_today_used_txt));
        // saved is 15 % of today's use: 300000 bytes
        assertEquals("293KB", text(root, R.id.rate_saved_txt));

        netctrl(500 * MB, 450 * MB, 4 * MB);
        controller.pause().resume();
        // The 50 MB left is padded to three digits: 050.
        assertEquals("050M", remaining(main));
        assertEquals("4MB", text(root, R.id.rate_today_used_txt));

        // back sends the task to the background instead of closing the screen
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
    }

    @Test
    public void remainingSwitchesToGigabytesAndIsPinned() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch()).setup();
        // mb[i] is the remaining amount in MB, and expected[i] is the string remaining() must
        // build for it.
        long[] mb = {998, 999, 1500, 10239, 10240, 20480, 2000000, -200};
        String[] expected = {"998M", "0.97G", "1.46G", "9.99G", "010G", "020G", "999G", "000M"};
        for (int i = 0; i < mb.length; i++) {
            // -200: more used than bought, the negative digits are drawn as zeros
            netctrl(Math.max(mb[i], 100) * MB, Math.max(0, 100 - mb[i]) * MB, 0);
            controller.pause().resume();
            // Traced: 999 / 1024 = 0.975… shows 0.97G, 1500 / 1024 = 1.464… shows 1.46G and 10239
            // gives 9.99G, so the decimals are cut rather than rounded. From 10240 (10 G) on,
            // whole gigabytes are padded to three digits, and 2000000 MB, about 1953 G, is held at
            // 999G.
            assertEquals(mb[i] + " MB", expected[i], remaining(controller.get()));
        }
    }

    @Test
    public void refusedConsentToastsAndButtonsAskAgain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch()).setup();
        MainActivity main = controller.get();
        // Refusing the consent arrives as RESULT_CANCELED with no data.
        shadowOf(main).receiveResult(awaitConsent(main).intent, Activity.RESULT_CANCELED, null);
        assertEquals("没有成功开启vpn", ShadowToast.getTextOfLatestToast());
        assertFalse(Setting.getInstance().isEnabled());

        // while off the notification offers to open the filter; any use shows the first step
        netctrl(1000 * MB, 10 * MB, 0);
        controller.pause().resume();
        // contentView is a RemoteViews; apply inflates it into a real view tree whose children can
        // be found by id.
        View off = notification().contentView.apply(app, new FrameLayout(app));
        assertEquals(app.getString(R.string.click_open_filter), text(off, R.id.fliter_num));
        assertTrue(shows(off, R.id.notify_logo, picture(R.drawable.ic_launcher_unline)));
        // The small icon is compared by resource id, not by pixels.
        assertEquals(R.drawable.state_logo_unline, notification().getSmallIcon().getResId());
        assertTrue(shows(off, R.id.progress, picture(R.drawable.schedule1)));

        // while off, the buttons open the confirm dialog instead of their screens
        main.findViewById(R.id.open_rate_optimize_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.cancle_clear).performClick();
        assertFalse(dialog.isShowing());
        main.findViewById(R.id.open_rate_combo_btn).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.ensure_clear).performClick();
        assertFalse(dialog.isShowing());
        assertNotNull(awaitConsent(main));
        // Drains every plain start; none of them may be a Rate screen, because while off the
        // buttons must not open those screens.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(i.getComponent()).contains("Rate"));
        }
    }

    @Test
    public void whileOnButtonsOpenScreensAndNotificationCounts() {
        ActivityController<MainActivity> controller = startFilter();
        MainActivity main = controller.get();
        main.findViewById(R.id.open_rate_combo_btn).performClick();
        // With the filter on, the same buttons open their screens directly.
        assertEquals(RateFlowSet.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.open_rate_optimize_btn).performClick();
        assertEquals(RateOptimizeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        netctrl(1000 * MB, 300 * MB, 0);
        controller.pause().resume();
        View on = notification().contentView.apply(app, new FrameLayout(app));
        assertEquals("总流量：1000M", text(on, R.id.total));
        assertEquals("已使用：300M", text(on, R.id.used));
        // 1000 MB total minus 300 MB used leaves 700M.
        assertEquals("700M", text(on, R.id.surplus_num));
        // 300 of 1000 MB is the sixth 5 % step
        assertTrue(shows(on, R.id.progress, picture(R.drawable.schedule6)));
        // While on, fliter_num carries the block count, 0 here, in place of the prompt shown while
        // off.
        assertEquals("已阻止0次骚扰", text(on, R.id.fliter_num));
        // Both the logo and the small icon switch to their on versions.
        assertTrue(shows(on, R.id.notify_logo, picture(R.drawable.ic_launcher)));
        assertEquals(R.drawable.state_logo, notification().getSmallIcon().getResId());
    }

    @Test
    public void exitClosesScreensStopsTunnelAndCancelsNotification() {
        MainActivity main = startFilter().get();
        VpnRouterService service = null;
        // Picks the setting's listener that is a VpnRouterService; if there were several, the last
        // one would win.
        for (Setting.Listener l : Setting.getInstance().mListeners) {
            service = l instanceof VpnRouterService ? (VpnRouterService) l : service;
        }
        main.findViewById(R.id.open_rate_combo_btn).performClick();
        // Each screen is built from the Intent its parent started, so the later finishing checks
        // cover a real chain: main, flow set, sleep and white list, plus the ranking screen.
        RateFlowSet flowSet = open(RateFlowSet.class, main);
        main.findViewById(R.id.open_rate_optimize_btn).performClick();
        RateOptimizeActivity ranking = open(RateOptimizeActivity.class, main);
        flowSet.findViewById(R.id.rate_youhua_appointtime_rl).performClick();
        OptimizeOnTimeActivity sleep = open(OptimizeOnTimeActivity.class, flowSet);
        sleep.findViewById(R.id.white_list_rl).performClick();
        WhiteListActivity whiteList = open(WhiteListActivity.class, sleep);
        assertNotNull(notification());

        // back_btn opens the side menu so that the settings entry can be clicked.
        main.findViewById(R.id.back_btn).performClick();
        main.findViewById(R.id.setting_newMenu).performClick();
        SetActivity settings = open(SetActivity.class, main);
        settings.findViewById(R.id.exit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ensure_exit).performClick();
        // Both exit flags are kept in the app's config.
        assertTrue(Helper.ReadConfigBooleanData(app, "exit", false));
        assertTrue(Helper.ReadConfigBooleanData(app, "ensureclose", false));
        assertFalse(Setting.getInstance().isEnabled());
        // Every screen opened along the way, settings included, must be finishing.
        for (Activity a : new Activity[] {flowSet, ranking, sleep, whiteList, main, settings}) {
            assertTrue(a.getClass().getSimpleName(), a.isFinishing());
        }
        assertNull(notification());
        // The service stopped itself instead of being stopped from outside.
        assertTrue(shadowOf((Service) service).isStoppedBySelf());
    }

    /** The screen the given one started, built from the Intent it started. */
    private static <T extends Activity> T open(Class<T> cls, Activity from) {
        // Checks the class of the started screen before building it, so a wrong target fails here.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /**
     * Writes the three figures, in bytes, to NETCTRL row 0; the screen picks them up on its next
     * create or resume.
     */
    private void netctrl(long total, long used, long today) {
        ContentValues v = new ContentValues();
        v.put("MAX_TRAFFIC", total);
        v.put("CUR_USE", used);
        v.put("MOBILE_TOTAL", today);
        try {
            DatabaseHelper.getInstance(app).update("NETCTRL", v, "_id=0");
        } finally {
            DatabaseHelper.destoryInstance();
        }
    }

    private Notification notification() {
        // Looks the notification up by the app_name id it is posted under; null means none is
        // showing.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.string.app_name);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The three digits, the decimal point when it shows, and the unit, as drawn. */
    private String remaining(MainActivity main) {
        View root = main.getWindow().getDecorView();
        StringBuilder s = new StringBuilder();
        // For each position every digit drawable is tried and every match is appended, so one
        // match per position gives a three-digit string.
        for (int id : new int[] {R.id.rate_three, R.id.rate_two, R.id.rate_one}) {
            for (int d = 0; d < 10; d++) {
                // the digits are loaded as readBitMap loads them
                s.append(shows(root, id, Helper.readBitMap(main, DIGITS[d])) ? String.valueOf(d) : "");
            }
            // The point goes right after the first digit, as in 0.97.
            s.append(id == R.id.rate_three && root.findViewById(R.id.rate_three_dian).getVisibility() == View.VISIBLE ? "." : "");
        }
        // The unit uses the same pixel test and becomes "?" when the view shows neither picture.
        return s + (shows(root, R.id.rate_type, picture(R.drawable.rate_type_g)) ? "G"
                : shows(root, R.id.rate_type, picture(R.drawable.rate_type_m)) ? "M" : "?");
    }

    private Bitmap picture(int drawable) {
        return ((BitmapDrawable) app.getResources().getDrawable(drawable)).getBitmap();
    }

    /** Whether the image view shows the picture (the placeholders are solid colours). */
    private static boolean shows(View root, int id, Bitmap res) {
        // The casts require an ImageView holding a BitmapDrawable; any other drawable throws.
        Bitmap shown = ((BitmapDrawable) ((ImageView) root.findViewById(id)).getDrawable()).getBitmap();
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == res.getPixel(res.getWidth() / 2, res.getHeight() / 2);
    }
}
