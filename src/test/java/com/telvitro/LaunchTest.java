/*
 * Covers the first launch: what the splash writes to the database from the installed packages and
 * which screen it opens. It then checks that the filter comes up once consent is given.
 */
package com.telvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.services.VpnRouterService;

import org.junit.Test;

public class LaunchTest extends AppTestBase {

    @Test
    public void splashSeedsTheDatabaseAndOpensTheMainScreen() {
        installApp("com.example.browser", 10101, "Browser", true);
        installApp("com.example.offline", 10102, "Offline", false);
        Intent next = launch();
        assertEquals("Browser", sql("select APPNAME from APPINFOS where _id=?", "10101"));
        // The package without the internet permission gets no row.
        assertEquals("", sql("select _id from APPINFOS where _id=?", "10102"));
        // Row 0 of NETCTRL starts with nothing used.
        assertEquals("0", sql("select CUR_USE from NETCTRL where _id=0"));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void filterStartsAfterConsent() {
        installApp("com.example.browser", 10101, "Browser", true);
        startFilter();
        assertTrue(Setting.getInstance().isEnabled());
        // the engine was handed the highest uid on the device
        assertTrue(VpnRouterService.maxUid >= 10101);
    }
}
