/*
 * Drives the whole app in one Robolectric test by stepping the main looper by hand and sleeping
 * between steps, so the app's own threads can run. Control passes from the splash to the main
 * screen, then to the consent result and then to the service start. Each stage reads what the
 * stage before it left behind: the Intent the splash started, the consent request the main screen
 * queued, and the service Intent the app queued with the system. At the end the helpers walk the
 * view tree for text and match the digit and unit images by their centre pixel, and the decor view
 * is laid out at display size and drawn into a PNG.
 */
package com.telvitro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavenor.Helper;
import com.services.VpnRouterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs the app under Robolectric the way a device would. It launches the splash as the
 * launcher does, follows it to the main screen, answers the VPN consent as a user would, starts the
 * service the app asked for as the system would, then prints what the main screen shows and writes a
 * picture of it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Indexed by digit value: entry d is the drawable for digit d, so the index at which digit()
     * finds a match is the digit itself.
     */
    private static final int[] DIGITS = {R.drawable.num_zero, R.drawable.num_one, R.drawable.num_two,
            R.drawable.num_three, R.drawable.num_four, R.drawable.num_five, R.drawable.num_six,
            R.drawable.num_seven, R.drawable.num_eight, R.drawable.num_nine};

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, "com.telvitro.welcome");
        // setup() takes the splash through create, start and resume, which starts its fade.
        welcome splash = Robolectric.buildActivity(welcome.class, launch).setup().get();

        // The splash fades in over one second, then opens the main screen. Robolectric steps no view
        // animation whose start time is set after setAnimation: its last frame is run here as the
        // screen's drawing would run it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The current uptime is a full second after the start, which puts the animation past its
        // end, so this call fires its end listener; the Transformation it fills in is thrown away.
        splash.findViewById(R.id.splash).getAnimation().getTransformation(SystemClock.uptimeMillis(), new Transformation());
        // Runs what the end listener posted, after which the splash's start of the main screen has
        // been recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent toMain = shadowOf(splash).getNextStartedActivity();
        // The main screen is built from the splash's own Intent, so it starts exactly as the
        // splash asked.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, toMain).setup();
        MainActivity main = controller.get();

        // 200 ms after start the main screen asks for the VPN consent from its message thread.
        ShadowActivity.IntentForResult consent = null;
        // Up to 100 rounds, each moving the looper clock 50 ms and sleeping 20 ms of real time so
        // the message thread can post; the loop stops at the first request with code 0, which is
        // the consent.
        for (int i = 0; i < 100 && (consent == null || consent.requestCode != 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            // the screens started before (request code -1) are in this list too
            consent = shadowOf(main).getNextStartedActivityForResult();
        }
        // Pausing first matches the consent screen covering the main screen, so the result arrives
        // while paused and the resume comes only after the engine is up.
        controller.pause();
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null);

        // The system starts the service the app asked for; the engine reports its start.
        Intent service = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) passes no flags and start id 1, as for a first start.
        Robolectric.buildService(VpnRouterService.class, service).create().startCommand(0, 1);
        // Waits at most 100 × 20 ms = 2 s of real time for the engine's thread to set the enabled
        // flag; the loop ends quietly if it never does.
        for (int i = 0; i < 100 && !Setting.getInstance().isEnabled(); i++) {
            Thread.sleep(20);
        }
        controller.resume();
        // Two seconds of looper time let the refreshes posted after the resume reach the views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        System.out.println("screen: " + main.getClass().getSimpleName() + " (opened by the splash: " + toMain.getComponent().getShortClassName() + ")");
        System.out.println("filter on: " + Setting.getInstance().isEnabled());
        printTexts(main.getWindow().getDecorView());
        // Reads the three digit images from the highest place down, so 300 MB left prints 300; a
        // shown decimal point belongs after the first digit.
        System.out.println("remaining digits: " + digit(main, R.id.rate_three) + digit(main, R.id.rate_two)
                + digit(main, R.id.rate_one) + (main.findViewById(R.id.rate_three_dian).getVisibility() == View.VISIBLE ? " (with decimal point)" : ""));
        System.out.println("unit: " + (same(main, R.id.rate_type, unit(main, R.drawable.rate_type_g)) ? "G"
                : same(main, R.id.rate_type, unit(main, R.drawable.rate_type_m)) ? "M" : "?"));

        File png = new File("target/main-screen.png");
        View decor = main.getWindow().getDecorView();
        DisplayMetrics dm = main.getResources().getDisplayMetrics();
        // EXACTLY specs force the decor to the full display size, so the laid-out view matches the
        // bitmap made for it.
        decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
        Bitmap shot = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        // Drawing into the canvas writes straight into shot; real pixels come from the native
        // graphics mode set on the class.
        decor.draw(new Canvas(shot));
        // try-with-resources closes the file even when compress throws.
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    /**
     * Depth-first walk in tree order: a view that is not VISIBLE hides its whole subtree, and any
     * TextView subclass with non-empty text is printed.
     */
    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("text: " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /**
     * Tries each digit drawable in turn and returns the first whose centre pixel matches the
     * view's bitmap, or "?" when none does.
     */
    private static String digit(Activity a, int viewId) {
        for (int d = 0; d < DIGITS.length; d++) {
            if (same(a, viewId, Helper.readBitMap(a, DIGITS[d]))) {
                return String.valueOf(d);
            }
        }
        return "?";
    }

    /**
     * The cast holds only while the resource is a bitmap drawable; any other kind throws
     * ClassCastException.
     */
    private static Bitmap unit(Activity a, int drawableId) {
        return ((BitmapDrawable) a.getResources().getDrawable(drawableId)).getBitmap();
    }

    /** Whether the view shows the given picture (the placeholders are solid colours). */
    private static boolean same(Activity a, int viewId, Bitmap res) {
        // Each centre is taken from that bitmap's own width and height, so the two bitmaps need
        // not be the same size.
        Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(viewId)).getDrawable()).getBitmap();
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == res.getPixel(res.getWidth() / 2, res.getHeight() / 2);
    }
}
