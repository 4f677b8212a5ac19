/*
 * Runs the traffic settings screen's SMS calibration under Robolectric and checks its reply parser
 * directly. The Inbox provider, registered under the sms authority, answers the screen's inbox
 * polls with a fixed reply for each sender number. The shadow SmsManager records each query sent
 * and lets the test fire its sent intent, and the shadow TelephonyManager's operator picks the
 * carrier. The calibration steps run on one screen in order, each starting from the idle button
 * the step before left.
 */
package com.telvitro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** SMS calibration on the traffic settings screen, and the reply parsing it rests on. */
public class SmsCalibrationTest extends AppTestBase {

    /**
     * Bytes per MB; NETCTRL keeps MAX_TRAFFIC and CUR_USE in bytes, so 300 MB is stored as
     * 314572800.
     */
    private static final long MB = 1048576L;
    private static final String IDLE = "短信自动校正";
    private static final String NO_RULE = "回复1查话费。";

    /** The SMS store: the newest inbox message from each number, as the app's poll asks for it. */
    public static class Inbox extends ContentProvider {
        final Map<String, String> replies = new ConcurrentHashMap<>();
        /**
         * Every message gets the provider's creation time, so a reply passes the poll's cut-off
         * only when that cut-off lies before the provider was set up.
         */
        final long date = System.currentTimeMillis();

        /**
         * Answers only the poll's shape: args[0] is the sender number and the cut-off is cut out
         * of selection. A selection without "date >" and a number is left whole by replaceAll, and
         * parseLong then throws NumberFormatException.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // "address = ? AND date > <a minute ago>"
            long after = Long.parseLong(selection.replaceAll(".*date >\\s*(-?\\d+).*", "$1"));
            // The row holds one value, so the projection must name exactly one column, or addRow
            // throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (replies.containsKey(args[0]) && date > after) {
                cursor.addRow(new Object[] {replies.get(args[0])});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void calibrationPerCarrierWithFailuresAndTheReply() throws Exception {
        Inbox inbox = Robolectric.setupContentProvider(Inbox.class, "sms");
        inbox.replies.put("10010", NO_RULE);
        inbox.replies.put("10001", NO_RULE);
        inbox.replies.put("10086", "您本月已用流量为300MB，剩余流量724MB，本数据仅供参考");
        MainActivity main = startFilter().get();
        main.findViewById(R.id.open_rate_combo_btn).performClick();
        RateFlowSet screen = Robolectric.buildActivity(RateFlowSet.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        Button button = screen.findViewById(R.id.btn_jiaoyan);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // no SIM, then a foreign operator: nothing is sent
        button.performClick();
        assertEquals("无SIM卡", ShadowToast.getTextOfLatestToast());
        shadowOf(phone).setSimOperator("310260");
        button.performClick();
        assertEquals("无SIM卡", ShadowToast.getTextOfLatestToast());
        assertNull(sms.getLastSentTextMessageParams());

        // China Unicom; the send fails
        shadowOf(phone).setSimOperator("46001");
        button.performClick();
        assertSent(sms, "10010", "CXLL");
        assertEquals("正在校验...", button.getText().toString());
        assertFalse(button.isClickable());
        // Firing the recorded sent intent with a failure code plays the radio's failure report;
        // idleFor(0) lets the queued main-thread work show the toast and reset the button.
        sms.getLastSentTextMessageParams().getSentIntent().send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        idleFor(0);
        assertEquals("短信发送失败，请重试", ShadowToast.getTextOfLatestToast());
        assertIdle(button);

        // China Telecom; its reply, like the one to the query before, matches no rule: the polls
        // end as a time-out (after 100 rounds) does
        shadowOf(phone).setSimOperator("46003");
        button.performClick();
        assertSent(sms, "10001", "108");
        // No toast comes at a fixed time, so the test waits until no thread runs code of a
        // RateFlowSet nested class.
        waitFor("the polls on the replies with no figures", () -> !smsThreads());
        assertEquals("短信校正超时", ShadowToast.getTextOfLatestToast());
        assertIdle(button);

        // China Mobile; its reply (used and remaining) fills in the figures
        shadowOf(phone).setSimOperator("46000");
        button.performClick();
        assertSent(sms, "10086", "CXLL");
        // Counting toasts proves the success toast is the only one, with no time-out toast from a
        // poll still running.
        int toasts = ShadowToast.shownToastCount();
        waitFor("the polls and the calibration", () -> ShadowToast.showedToast("短信校正成功") && !smsThreads());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertIdle(button);
        // The reply gave used 300 and remaining 724 but no total, so the total shown is their sum,
        // 1024.
        assertEquals("1024", text(screen, R.id.rate_m_edt));
        assertEquals("300", text(screen, R.id.rate_used_edt));
        assertEquals("724", text(screen, R.id.rate_used_waring_edt));
        // 1024 × 1048576 = 1073741824 bytes, while THRESHOLD_VALUE keeps the remaining figure as
        // the plain 724.
        assertEquals(String.valueOf(1024 * MB), netctrl("MAX_TRAFFIC"));
        assertEquals(String.valueOf(300 * MB), netctrl("CUR_USE"));
        assertEquals("724", netctrl("THRESHOLD_VALUE"));
        // the daily warning switch is off, and the calibration leaves it off
        assertEquals("0", netctrl("THRESHOLD_FLAG"));
    }

    /**
     * Arrays are {total, remaining, used}: 723.6 gives 724, 699.6 gives 700 and 773.5 gives 774.
     * With four groups, 500 + 300 = 800 total and 120 + 80 = 200 used. With six, 120 + 80 = 200
     * remaining and 800 − 200 = 600 used. With keywords, 500 + 524 = 1024 total and 200 + 50 = 250
     * remaining.
     */
    @Test
    public void replyParsingRules() throws Exception {
        // 2 groups: used, remaining; the total is left to the handler
        assertParsed("您好，截至10月20日12时，您当月累计使用流量300.4兆，其中国内流量已使用300兆，剩余723.6兆，"
                + "超出流量(不含港澳台)按照", 0, 724, 300);
        // 3 groups: total, used, remaining, each rounded half up
        assertParsed("截至10月20日12时，您本月使用的国内上网流量有324MB，您本月可享受国内数据流量1024MB，已使用324.4MB，剩余可用699.6MB，"
                + "更多流量使用情况", 1024, 700, 324);
        // 4 groups: two plans of total and used; no remaining
        assertParsed("尊敬的客户，截至本月20日12时整，您好，您本月的消费情况如下：一、手机上网省内流量(首月按天折算)500MB,"
                + "已使用120MB；二、手机上网国内流量300MB，已使用80MB；套餐超出部分使用量", 800, 0, 200);
        // 6 groups: two plans of total, used, remaining; used is total - remaining
        assertParsed("尊敬的客户您好，截至10月20日，您的套餐使用情况如下，请留意：1、国内通用流量共500M已使用380M，还剩余120M；"
                + "2、通用流量个人流量包共300M已使用220M，还剩余80M；3、本地国内语音", 800, 200, 600);
        // no rule: keywords; totals add up, a remaining figure repeated in a row counts once
        assertParsed("套餐共500M，加油包共524M；剩余：200M，剩余：200M，剩余：50M；已使用773.5M。", 1024, 250, 774);
        assertParsed(NO_RULE, 0, 0, 0);
    }

    @Test
    public void carryOverReplyReadsUsedAndRemaining() throws Exception {
        // The carry-over figures, 0 used and 50 remaining, are not added: only 300 used and 724
        // remaining come back, with total 0.
        assertParsed("尊敬的用户，您好！截至2024年10月20日12时整，您当月累计使用流量300兆，剩余流量724兆，结转流量使用0兆，"
                + "结转剩余流量50兆，本数据仅供参考", 0, 724, 300);
    }

    @Test
    public void replyWithADataPackAddsBothPlans() throws Exception {
        // Voice minutes and message counts are skipped, and only the two data plans add up: 500 +
        // 300 = 800 total, 120 + 80 = 200 remaining, 380 + 220 = 600 used.
        assertParsed("尊敬的客户您好，截至2024年10月20日12时，本月您已使用的资源情况如下：1、国内语音通话共1000分钟，已使用120分钟，"
                + "还剩余880分钟；2、国内通用流量共500M，已使用380M，还剩余120M；3、国内短信共100条，已使用20条，还剩余80条；"
                + "另有：4、通用流量个人流量包共300M，已使用220M，还剩余80M。", 800, 200, 600);
    }

    /** getFlowDetail's {total, remaining, used}; the parser reads no screen state, a bare instance does. */
    private static void assertParsed(String reply, int... expected) throws Exception {
        // getFlowDetail is private, so it is reached by reflection on an activity that is built
        // but not set up, and no onCreate runs.
        Method parse = RateFlowSet.class.getDeclaredMethod("getFlowDetail", String.class);
        parse.setAccessible(true);
        RateFlowSet bare = Robolectric.buildActivity(RateFlowSet.class).get();
        assertArrayEquals(reply, expected, (int[]) parse.invoke(bare, reply));
    }

    private static void assertSent(ShadowSmsManager sms, String number, String text) {
        assertEquals(number, sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(text, sms.getLastSentTextMessageParams().getText());
    }

    private static void assertIdle(Button button) {
        assertEquals(IDLE, button.getText().toString());
        assertTrue(button.isClickable());
    }

    /** The screen's poll and calibration threads. */
    private static boolean smsThreads() {
        // A thread counts while any frame on its stack is in a class named RateFlowSet$…, so a
        // thread that has left that code no longer counts.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().startsWith(RateFlowSet.class.getName() + "$"));
    }

    private String netctrl(String column) {
        return sql("select " + column + " from NETCTRL where _id=0");
    }

    private static String text(RateFlowSet screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
