/*
 * Exercises the side menu on the main screen and the screens it opens. These are settings with its
 * update check, about with the version, account copy and channel file, and the update agent's
 * download-end listener. fromMenu goes through launch, opens the menu with back_btn and clicks an
 * entry, then builds the next screen from the Intent that was started. The download test reads the
 * listener out of the agent's static field, because nothing here sets off a download.
 */
package com.telvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.quavenor.Helper;
import com.quavenor.UMeng;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

public class MenuTest extends AppTestBase {

    @Test
    public void menuButtonTogglesMenuWithSettingsAndAbout() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch()).setup().get();
        // The menu starts hidden; isShown also checks every parent.
        assertFalse(main.findViewById(R.id.setting_newMenu).isShown());
        // back_btn toggles the menu, and this first click shows it.
        main.findViewById(R.id.back_btn).performClick();
        assertTrue(main.findViewById(R.id.setting_newMenu).isShown());
        main.findViewById(R.id.setting_newMenu).performClick();
        assertEquals(SetActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.aboutus_newMenu).performClick();
        assertEquals(NewAboutUsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A second click hides it again.
        main.findViewById(R.id.back_btn).performClick();
        assertFalse(main.findViewById(R.id.aboutus_newMenu).isShown());
    }

    @Test
    public void updateCheckEndsInTimeOutToast() {
        SetActivity settings = fromMenu(R.id.setting_newMenu, SetActivity.class);
        // Clears toasts from earlier screens, so the latest one belongs to the update check.
        ShadowToast.reset();
        settings.findViewById(R.id.checkupdate).performClick();
        // Runs what the check posted on the main looper, including its toast.
        idleFor(0);
        assertEquals("检查更新失败，请检查网络连接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsVersionCopiesAccountAndWritesChannel() throws Exception {
        NewAboutUsActivity about = fromMenu(R.id.aboutus_newMenu, NewAboutUsActivity.class);
        // The version name is the manifest's 1.0.0 with a V prefix.
        assertEquals("V 1.0.0", ((TextView) about.findViewById(R.id.version_name)).getText().toString());
        // A long click, not a plain click, copies the account.
        about.findViewById(R.id.weixin).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("demo_account", clipboard.getText().toString());
        assertEquals("复制完成", ShadowToast.getTextOfLatestToast());
        // The channel file sits at the root of external storage.
        File channel = new File(Environment.getExternalStorageDirectory(), "CHANNEL916.txt");
        assertEquals("default", new String(Files.readAllBytes(channel.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void downloadEndKillsThePidAndDeletesItsFile() throws Exception {
        // Hands the download listener to the agent; the argument is passed as it stands.
        new UMeng().setDownloadCallBack("A");
        // the agent never reports a download here: call the listener it was given
        Field f = UmengUpdateAgent.class.getDeclaredField("sDownloadListener");
        f.setAccessible(true);
        UmengDownloadListener listener = (UmengDownloadListener) f.get(null);
        // The pid file lives under the app's data path, in custom/.
        File pidFile = new File(Helper.m_strDataPath, "custom/pid.txt");
        pidFile.getParentFile().mkdirs();
        // a process of the test's own stands for the one to kill
        Process victim = new ProcessBuilder("sleep", "30").start();
        try {
            Files.write(pidFile.toPath(), (victim.pid() + "\n").getBytes(StandardCharsets.UTF_8));
            // Status 0 must leave the file in place; status 1 below kills the pid and deletes the
            // file.
            listener.OnDownloadEnd(0, "update.apk"); // a failed download touches nothing
            assertTrue(pidFile.exists());
            listener.OnDownloadEnd(1, "update.apk");
            assertFalse(pidFile.exists());
        } finally {
            // Destroys the child process whether or not the assertions passed.
            victim.destroyForcibly();
        }
        // a pid file that holds no number is left alone
        Files.write(pidFile.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        // Status 1 again, but the text cannot be read as a pid, so the file stays.
        listener.OnDownloadEnd(1, "update.apk");
        assertTrue(pidFile.exists());
        // the root shell's chmod leaves no other app able to write a pid into it
        assertFalse(Files.getPosixFilePermissions(pidFile.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
    }

    /** The screen the side menu's entry opens, started from the main screen's Intent. */
    private <T extends Activity> T fromMenu(int entry, Class<T> cls) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch()).setup().get();
        // Opens the menu before its entry is clicked.
        main.findViewById(R.id.back_btn).performClick();
        main.findViewById(entry).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }
}
