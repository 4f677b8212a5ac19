/*
 * Base class that every test here extends. newProcess runs before each test and clears the app's
 * singletons by reflection, and the helpers then drive the app the way the platform would. launch,
 * awaitConsent and startFilter build on one another, each adding one stage. All of them wait
 * through waitFor, which alternates idling the main looper with short real sleeps so background
 * threads make progress. sql pairs every DatabaseHelper.getInstance with destoryInstance, so each
 * helper is released after its query.
 */
package com.telvitro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.animation.Transformation;

import com.entity.AdsApplication;
import com.entity.AdsTrafficStatistics;
import com.entity.Constants;
import com.entity.DatabaseHelper;
import com.quavenor.Helper;
import com.services.VpnRouterService;
import com.umeng.update.UmengUpdateAgent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: each test starts as a new process would (Robolectric keeps the app's static
 * fields from test to test), the app's own threads are waited for, and the app is started the way
 * the system starts it. Views are drawn (native graphics), so view animations run as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

    /**
     * Set anew before each test to the same object the app sees as its application.
     */
    protected Application app;

    @Before
    public void newProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Nulling a singleton makes its next getInstance build a new one, as in a new process;
        // AdsApplication's instance is pointed at this test's application instead.
        setStatic(Setting.class, "sInstance", null);
        setStatic(AdsApplication.class, "instance", app);
        setStatic(AdsApplication.class, "mToken", "");
        setStatic(AdsTrafficStatistics.class, "sInstance", null);
        setStatic(DatabaseHelper.class, "sInstance", null);
        // Reset together with sInstance, so the count starts at 0 with the new helper.
        setStatic(DatabaseHelper.class, "sUsers", 0);
        setStatic(MainActivity.class, "mainActivity", null);
        setStatic(UmengUpdateAgent.class, "sUpdateListener", null);
        ShadowUidTrafficStats.reset(); // Robolectric runs no @Resetter of a test's own shadow
    }

    /**
     * Works on private static fields through setAccessible; a wrong name throws
     * NoSuchFieldException, so a renamed field fails the test at once.
     */
    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper and lets the app's threads work until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Ten-second real-time deadline; fail throws, which is what ends the loop.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Each round runs everything due on the main looper, then sleeps 10 ms so other
            // threads can post work or change state.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // waitFor declares no checked exceptions, so an interrupt is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
        // One last idle runs what the threads posted just before the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the app's clock on, running what falls due on the main looper. */
    protected static void idleFor(long millis) {
        // Zero millis runs only what is already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** An installed app as the package manager reports it. */
    protected void installApp(String packageName, int uid, String label, boolean internet) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        // Without internet the package requests no permissions; the launch test shows that such
        // packages get no row in APPINFOS.
        if (internet) {
            info.requestedPermissions = new String[] {"android.permission.INTERNET"};
        }
        // Registers the package with Robolectric's package manager, which the app queries when the
        // splash runs.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** A query on the app's database, as the app runs it. */
    protected String sql(String query, String... args) {
        try {
            // exeScalar gives back a single value as text, and the tests compare it with "" where
            // no row should exist.
            return DatabaseHelper.getInstance(app).exeScalar(query, args);
        } finally {
            // Runs even when the query throws, so every getInstance is matched by a release.
            DatabaseHelper.destoryInstance();
        }
    }

    /**
     * The splash as the launcher starts it, until its database work is done and its fade has run;
     * returns the screen it opens. Robolectric steps no view animation whose start time is set after
     * setAnimation, so the fade's last frame is run here as the screen's drawing would run it.
     */
    protected Intent launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, "com.telvitro.welcome");
        welcome splash = Robolectric.buildActivity(welcome.class, launch).setup().get();
        // The version entry is written when seeding ends, so a non-empty value means the database
        // is ready.
        waitFor("the database seeding", () -> !Helper.ReadConfigStringData(app, Constants.VERSION, "").isEmpty());
        // One second, the length of the fade.
        idleFor(1000);
        splash.findViewById(R.id.splash).getAnimation().getTransformation(SystemClock.uptimeMillis(), new Transformation());
        // Runs what the end listener posted, including the start of the next screen.
        idleFor(0);
        // Null when the splash started nothing.
        return shadowOf(splash).getNextStartedActivity();
    }

    /** The VPN consent screen the main screen asked for, 200 ms after its start or from its buttons. */
    protected ShadowActivity.IntentForResult awaitConsent(MainActivity main) {
        // A one-element array lets the lambda store its result, because captured locals must be
        // effectively final.
        ShadowActivity.IntentForResult[] consent = new ShadowActivity.IntentForResult[1];
        waitFor("the VPN consent request", () -> {
            // Each round also moves the clock 50 ms, so the 200 ms delay passes within four
            // rounds.
            idleFor(50);
            // the list also holds plain starts (request code -1), such as the splash's
            consent[0] = shadowOf(main).getNextStartedActivityForResult();
            // Only request code 0 is the consent; any other entry is dropped and polling goes on.
            return consent[0] != null && consent[0].requestCode == 0;
        });
        return consent[0];
    }

    /** The main screen with the filter started: consent given, the service started by the system. */
    protected ActivityController<MainActivity> startFilter() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch()).setup();
        ShadowActivity.IntentForResult consent = awaitConsent(controller.get());
        // Paused before the result, as when the consent screen covers it, and resumed only after
        // the engine is up.
        controller.pause();
        shadowOf(controller.get()).receiveResult(consent.intent, Activity.RESULT_OK, null);
        Intent service = shadowOf(app).getNextStartedService();
        // Builds the service from the Intent the app queued, then calls startCommand with no flags
        // and start id 1.
        Robolectric.buildService(VpnRouterService.class, service).create().startCommand(0, 1);
        // The enabled flag is set from the engine's thread, which is why this waits instead of
        // asserting.
        waitFor("the engine's start", () -> Setting.getInstance().isEnabled());
        controller.resume();
        return controller;
    }
}
