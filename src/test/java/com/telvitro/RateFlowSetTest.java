/*
 * Drives the traffic settings screen (RateFlowSet) the way a user would and checks two things:
 * what its fields show, and the NETCTRL row with _id 0 where the values are stored. open starts
 * the screen from the main activity's button, using the intent that button started. reopen leaves
 * through the title bar's back button and opens again, so the second visit must read the stored
 * values back. enter commits a field only by taking the focus away from it. allowance works out
 * the expected daily figure from today's date, so the assertion follows the calendar.
 */
package com.telvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.quavenor.Helper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/** The traffic settings screen, its stored values and its input rules. */
public class RateFlowSetTest extends AppTestBase {

    /**
     * Bytes per megabyte. Fields show MB but NETCTRL keeps bytes, so a typed 2048 is stored as
     * 2048 * 1048576 = 2147483648.
     */
    private static final long MB = 1048576L;
    /**
     * The toast expected whenever a traffic field goes past its 0 to 99999 range.
     */
    private static final String LIMIT = "流量必须在0~99999MB之间";

    /**
     * Started once per test and reused by every open, so reopen returns through the same main
     * activity.
     */
    private MainActivity main;
    /**
     * The settings screen now open. view, text and click all read through it, so after reopen they
     * reach the new screen.
     */
    private ActivityController<RateFlowSet> screen;

    @Test
    public void valuesPersistAndShowOnTheNextVisit() {
        open();
        enter(R.id.rate_m_edt, "2048");
        enter(R.id.rate_jiesuan_edt, "15");
        enter(R.id.rate_used_edt, "300");
        click(R.id.everyday_rate_tog);
        assertEquals(View.VISIBLE, view(R.id.day_waring_rl).getVisibility());
        enter(R.id.rate_used_waring_edt, "600");
        // Setting the warning value fills in today's allowance: 600 MB shared over the days left
        // until clear day 15.
        assertEquals(allowance(600, 15), text(R.id.day_waring_nums));
        assertEquals(String.valueOf(2048 * MB), netctrl("MAX_TRAFFIC"));
        assertEquals("15", netctrl("ACCOUNT_DAY"));
        assertEquals(String.valueOf(300 * MB), netctrl("CUR_USE"));
        // The flag is 1 because the daily switch was clicked at the start.
        assertEquals("1", netctrl("THRESHOLD_FLAG"));
        assertEquals("600", netctrl("THRESHOLD_VALUE"));

        // monitoring off: stored, inputs disabled, mobile traffic from now on not counted
        click(R.id.rate_flow_tog);
        assertFalse(Helper.ReadConfigBooleanData(app, "ISOPENSUPERSET", true));
        assertFalse(view(R.id.rate_m_edt).isEnabled());
        assertFalse(view(R.id.btn_jiaoyan).isEnabled());
        // 5 << 20 is 5 MB of mobile receive while monitoring is off. The reopened screen still
        // shows 300, so these bytes were not added.
        ShadowTrafficStats.setMobileRxBytes(5 << 20);

        reopen();
        assertEquals("2048", text(R.id.rate_m_edt));
        assertEquals("15", text(R.id.rate_jiesuan_edt));
        assertEquals("300", text(R.id.rate_used_edt));
        assertEquals("600", text(R.id.rate_used_waring_edt));
        assertTrue(((CompoundButton) view(R.id.everyday_rate_tog)).isChecked());
        assertEquals(allowance(600, 15), text(R.id.day_waring_nums));
        assertFalse(((CompoundButton) view(R.id.rate_flow_tog)).isChecked());
        assertFalse(view(R.id.rate_used_edt).isEnabled());

        // monitoring on again: what the mobile network uses from now on counts
        click(R.id.rate_flow_tog);
        assertTrue(view(R.id.rate_used_edt).isEnabled());
        // 7 << 20 is 7 MB, which is 2 MB past the 5 MB mark set while monitoring was off. Only
        // those 2 MB count, so 300 becomes 302.
        ShadowTrafficStats.setMobileRxBytes(7 << 20);
        // A pause and resume makes the screen read the counters again.
        screen.pause().resume();
        assertEquals("302", text(R.id.rate_used_edt));
    }

    @Test
    public void inputLimitsAndHarmlessMistakes() {
        open();
        // 100000 is one past the cap, so the field is clamped to 99999 and a toast is shown.
        enter(R.id.rate_m_edt, "100000");
        assertEquals(LIMIT, ShadowToast.getTextOfLatestToast());
        assertEquals("99999", text(R.id.rate_m_edt));
        assertEquals(String.valueOf(99999 * MB), netctrl("MAX_TRAFFIC"));
        // Baseline for counting the toasts that follow.
        int toasts = ShadowToast.shownToastCount();
        enter(R.id.rate_used_edt, "123456");
        enter(R.id.rate_used_waring_edt, "100000");
        // Each of the two entries over the limit raised exactly one toast.
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals("99999", text(R.id.rate_used_edt));
        assertEquals("99999", text(R.id.rate_used_waring_edt));
        // the daily warning switch is off, and a new warning value leaves it off
        assertEquals("0", netctrl("THRESHOLD_FLAG"));
        // a number too large for an int is past the limit as well
        enter(R.id.rate_used_waring_edt, "9999999999");
        enter(R.id.rate_m_edt, "9999999999");
        // Two more over-limit entries, two more toasts, and both fields hold the cap again.
        assertEquals(toasts + 4, ShadowToast.shownToastCount());
        assertEquals("99999", text(R.id.rate_used_waring_edt));
        assertEquals("99999", text(R.id.rate_m_edt));

        // Leading zeros are dropped: "007" shows as "7" and is stored as 7 * 1048576 = 7340032
        // bytes.
        enter(R.id.rate_m_edt, "007");
        assertEquals("7", text(R.id.rate_m_edt));
        assertEquals(String.valueOf(7 * MB), netctrl("MAX_TRAFFIC"));
        // an emptied total is committed as 0
        enter(R.id.rate_m_edt, "");
        assertEquals("0", text(R.id.rate_m_edt));
        assertEquals("0", netctrl("MAX_TRAFFIC"));

        // clear day 0 or past the 28th: toast, the last committed day comes back
        enter(R.id.rate_jiesuan_edt, "0");
        assertEquals("输入日期不合法请重新输入", ShadowToast.getTextOfLatestToast());
        // No clear day was entered earlier in this test, so the screen's starting day 1 is what
        // comes back.
        assertEquals("1", text(R.id.rate_jiesuan_edt));
        enter(R.id.rate_jiesuan_edt, "29");
        assertEquals("1", text(R.id.rate_jiesuan_edt));
        // Neither rejected day reached the stored value.
        assertEquals("1", netctrl("ACCOUNT_DAY"));
    }

    /** The screen as the main screen's button opens it while the filter is on. */
    private void open() {
        // The filter is started only on the first open of a test.
        if (main == null) {
            main = startFilter().get();
        }
        main.findViewById(R.id.open_rate_combo_btn).performClick();
        // The screen is built from the intent the main screen's button started, so it gets
        // whatever that intent carries.
        screen = Robolectric.buildActivity(RateFlowSet.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** Back to the main screen with the title bar's back button, then in again. */
    private void reopen() {
        click(R.id.rate_flow_set_top_back_btn_rl);
        // The back button only finishes the activity. The controller then runs the rest of the
        // lifecycle, because Robolectric moves it only when told.
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        open();
    }

    /** Types into a field, then touches the page elsewhere, which takes the focus away. */
    private void enter(int id, String value) {
        TextView field = (TextView) view(id);
        // If the field could not take focus, the later touch would not move focus away and nothing
        // would be committed.
        assertTrue(field.requestFocus());
        field.setText(value);
        // A down touch at (1, 1) on the page's scroll view, with event times 0 and no meta state,
        // is what takes the focus away.
        view(R.id.scroll_v).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Confirms the focus really left, so the commit ran.
        assertFalse(field.hasFocus());
    }

    /** Today's allowance: the warning MB over the days to the next clear day, today included. */
    private static String allowance(int mb, int clearDay) {
        // Example: today the 10th, clear day 15. The next clear day is the 15th of this month,
        // giving 5 days (the 10th to the 14th).
        LocalDate today = LocalDate.now();
        LocalDate next = today.withDayOfMonth(clearDay);
        // On or after the clear day, the next one falls in the following month. withDayOfMonth is
        // valid because clear days stop at 28.
        if (today.getDayOfMonth() >= clearDay) {
            next = next.plusMonths(1);
        }
        // Whole bytes per day, truncated. For the example, 629145600 / 5 = 125829120.
        long bytes = mb * MB / ChronoUnit.DAYS.between(today, next);
        // Back to MB with two decimals, rounded half up: 125829120 / 1048576 gives "120.00MB".
        return new BigDecimal(bytes).divide(new BigDecimal(MB), 2, RoundingMode.HALF_UP) + "MB";
    }

    private String netctrl(String column) {
        // Reads one column of NETCTRL row 0 as text.
        return sql("select " + column + " from NETCTRL where _id=0");
    }

    private View view(int id) {
        return screen.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
    }
}
