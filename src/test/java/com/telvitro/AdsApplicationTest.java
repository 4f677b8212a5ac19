/*
 * Covers three parts of the application object: the token's round trip through an encrypted file,
 * the single reused toast and the reported version, and how a later launch brings the app tables
 * in line with the installed packages. Each test starts from the cleared static state that
 * AppTestBase sets up.
 */
package com.telvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.widget.Toast;

import com.entity.AdsApplication;
import com.entity.CryptLib;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class AdsApplicationTest extends AppTestBase {

    @Test
    public void tokenIsStoredEncryptedAndReadBackWithItsKeyOnly() throws Exception {
        AdsApplication ads = (AdsApplication) app;
        ads.saveToken("token-4711");
        // in the app's own data folder, set when the app starts
        File file = new File(app.getApplicationInfo().dataDir, "log/token.txt");
        String stored = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Fails when the file is empty or holds the token in plain text; the stored text is the
        // failure message.
        assertFalse(stored, stored.isEmpty() || stored.contains("token-4711"));
        // A new process has no token in memory.
        setStatic(AdsApplication.class, "mToken", "");
        // With the cache cleared, getNativeToken has to read and decrypt the file to return the
        // token.
        assertEquals("token-4711", ads.getNativeToken());

        // Replaces the file with the same token encrypted under another key; reading it with the
        // app's key must then give an empty token, not the text.
        Files.write(file.toPath(), CryptLib.aesEncrypt("token-4711", "other").getBytes(StandardCharsets.UTF_8));
        setStatic(AdsApplication.class, "mToken", "");
        assertEquals("", ads.getNativeToken());
    }

    @Test
    public void showMsgReusesOneToastAndVersionIsTheManifests() {
        Robolectric.buildActivity(MainActivity.class, launch()).setup();
        AdsApplication ads = (AdsApplication) app;
        ads.showMsg("first");
        Toast toast = ShadowToast.getLatestToast();
        ads.showMsg("second");
        // assertSame proves that the second message reused the first Toast object instead of
        // creating a new one.
        assertSame(toast, ShadowToast.getLatestToast());
        assertEquals("second", ShadowToast.getTextOfLatestToast());
        assertEquals("1.0.0", ads.getVersion());
    }

    @Test
    public void laterLaunchReconcilesWithTheInstalledApps() {
        installApp("com.example.browser", 10101, "Browser", true);
        installApp("com.android.chrome", 10102, "Chrome", true);
        launch();
        // onNewVersion: installed default-protected apps are protected.
        assertEquals("1", sql("select P_ENABLE from PROTECTED where _id=10102"));
        // 10101 was installed too but gives an empty result, the same result the launch test gets
        // for a package with no row.
        assertEquals("", sql("select P_ENABLE from PROTECTED where _id=10101"));

        installApp("com.example.browser", 10111, "Browser", true); // reinstalled under a new uid
        installApp("com.android.vending", 10103, "Store", true);
        installApp("com.tencent.mm", 10104, "Chat", true);
        launch();
        // The second launch reconciles on a thread of a welcome inner class; the wait ends once no
        // live thread's class name starts with welcome$.
        waitFor("the reconciling thread", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.isAlive() && t.getClass().getName().startsWith(welcome.class.getName() + "$")));
        // The package's row now carries the new uid 10111.
        assertEquals("10111", sql("select _id from APPINFOS where APPPACAGENAME='com.example.browser'"));
        // Of the two new packages only 10104 is protected (1), while 10103 gets a row with 0.
        assertEquals("0", sql("select P_ENABLE from PROTECTED where _id=10103"));
        assertEquals("1", sql("select P_ENABLE from PROTECTED where _id=10104"));
        assertEquals("Chat", sql("select APPNAME from APPINFOS where _id=10104"));
    }
}
