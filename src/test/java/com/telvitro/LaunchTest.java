package com.telvitro;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.entity.AdsTrafficStatistics;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class LaunchTest extends AppTestBase {

    @Test
    public void splashSeedsTheDatabaseAndOpensTheMainScreen() {
        installApp("com.example.browser", 10101, "Browser", true);
        installApp("com.example.offline", 10102, "Offline", false);
        Intent next = launch();
        assertEquals("Browser", sql("select APPNAME from APPINFOS where _id=?", "10101"));
        assertEquals("", sql("select _id from APPINFOS where _id=?", "10102"));
        assertEquals("0", sql("select CUR_USE from NETCTRL where _id=0"));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    @Config(shadows = ShadowUidTrafficStats.class)
    public void filterStartsAfterConsent() {
        installApp("com.example.browser", 10101, "Browser", true);
        startFilter();
        assertEquals(true, Setting.getInstance().isEnabled());
        ShadowUidTrafficStats.setUidBytes(10101, 3000, 1000);
        AdsTrafficStatistics.singleTrafficStatistics().notifyUpdateDB();
        assertEquals("4000", sql("select MMONTH from APPINFOS where _id=?", "10101"));
    }
}
