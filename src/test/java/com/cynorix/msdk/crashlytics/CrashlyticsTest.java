package com.cynorix.msdk.crashlytics;

import android.app.Activity;

import com.bytedance.ttgame.module.crash.CrashService;
import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.TestGame;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashlyticsTest {
    @Test
    public void shippedSettingsStartBuglyAndTheCrashService() throws Exception {
        Activity activity = TestGame.startSdk("");
        CrashReport.appId = null;
        CrashService.getInstance().config = null;
        MSDKManager.getInstance().initForCrashlytics(activity);
        assertEquals("wefly-bugly", CrashReport.appId);
        assertEquals("1.2.53.2151", CrashReport.appVersion);
        assertEquals("wefly-gpm", CrashService.getInstance().config.aid);
        assertEquals("google", CrashService.getInstance().config.channel);
        assertEquals(1, CrashService.getInstance().config.serverRegion);
        assertTrue(CrashService.getInstance().application != null);
    }

    @Test
    public void entriesWithWrongValuesStartNothing() throws Exception {
        TestGame.startSdk("");
        CrashReport.appId = null;
        CrashService.getInstance().config = null;
        CrashlyticsManager.getInstance().init("bugly", "{\"Enabled\":\"0\",\"app_id\":\"wefly-bugly\"}");
        CrashlyticsManager.getInstance().init("gpm", "{\"app_id\":\"wefly-gpm\",\"server_region\":\"north\"}");
        assertNull(CrashReport.appId);
        assertNull(CrashService.getInstance().config);
    }
}
