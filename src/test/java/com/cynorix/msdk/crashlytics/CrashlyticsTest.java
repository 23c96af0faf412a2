/*
 * Drives the crash-reporting setup through MSDKManager and CrashlyticsManager and checks what
 * reaches the Bugly CrashReport class and the CrashService singleton. Each test first clears the
 * static fields it asserts on, so values left by an earlier test cannot satisfy its assertions.
 * The tests cover start-up from the shipped settings, user IDs and reports passed before and after
 * start, and settings entries whose values must not start a reporter.
 */
package com.cynorix.msdk.crashlytics;

import android.app.Activity;

import com.bytedance.ttgame.module.crash.CrashService;
import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.TestGame;
import com.cynorix.msdk.crashlytics.bugly.ShareCrashlyticsBugly;
import com.cynorix.msdk.crashlytics.gpm.ShareCrashlyticsGPM;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashlyticsTest {
    @Test
    public void shippedSettingsStartBuglyAndTheCrashService() throws Exception {
        Activity activity = TestGame.startSdk("");
        // Cleared so the assertions below pass only if initForCrashlytics sets these fields again.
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
    public void reportsReachBuglyAndTheCrashService() throws Exception {
        Activity activity = TestGame.startSdk("");
        ShareCrashlyticsBugly bugly = ShareCrashlyticsBugly.getInstance();
        // isInit is private, so reflection sets it back to false; the user info below is then
        // passed while the reporter counts as not started.
        Field isInit = ShareCrashlyticsBugly.class.getDeclaredField("isInit");
        isInit.setAccessible(true);
        isInit.setBoolean(bugly, false);
        CrashReport.userId = null;
        CrashReport.exceptions.clear();
        CrashService service = CrashService.getInstance();
        service.params.clear();
        service.customParams.clear();
        service.tags.clear();
        service.crashes.clear();

        HashMap<String, Object> user = new HashMap<>();
        user.put("accountID", "acc-1001");
        // Before start the account ID does not reach Bugly yet; the check after initForCrashlytics
        // shows it is kept and applied at start, and later calls apply at once.
        bugly.setUserInfo(user);
        assertNull(CrashReport.userId);
        MSDKManager.getInstance().initForCrashlytics(activity);
        assertEquals("acc-1001", CrashReport.userId);
        user.put("accountID", "acc-2002");
        bugly.setUserInfo(user);
        assertEquals("acc-2002", CrashReport.userId);
        Exception caught = new IllegalStateException("caught");
        bugly.SendUncaughtException(Thread.currentThread(), caught);
        // A report with a null thread is expected to be dropped, so only the first exception is
        // recorded.
        bugly.SendUncaughtException(null, new IllegalStateException("no thread"));
        assertEquals(List.of(caught), CrashReport.exceptions);

        ShareCrashlyticsGPM gpm = ShareCrashlyticsGPM.getInstance();
        gpm.setDid("did-A1");
        gpm.setCustomCrash("lua", "nil_index", "Main.lua:42 attempt to index nil");
        // A custom crash with an empty name is expected not to reach the service; only the first
        // one shows up below, formatted as type/name: message.
        gpm.setCustomCrash("lua", "", "no name");
        // Custom params and tags are accepted as a JSON string or as a Map; both forms end up in
        // the same map.
        gpm.addCustomParam("{\"server\":\"s7\"}");
        gpm.addCustomParam(Collections.singletonMap("zone", "eu"));
        gpm.addTags("{\"build\":\"beta\"}");
        // setDid stores the device ID under the msdk_did key.
        assertEquals(Map.of("msdk_did", "did-A1"), service.params);
        assertEquals(List.of("lua/nil_index: Main.lua:42 attempt to index nil"), service.crashes);
        assertEquals(Map.of("server", "s7", "zone", "eu"), service.customParams);
        assertEquals(Map.of("build", "beta"), service.tags);
    }

    @Test
    public void entriesWithWrongValuesStartNothing() throws Exception {
        TestGame.startSdk("");
        CrashReport.appId = null;
        CrashService.getInstance().config = null;
        // Enabled set to "0" must keep Bugly off, and a server_region of "north" instead of a
        // number like the shipped 1 must keep the crash service from getting a config.
        CrashlyticsManager.getInstance().init("bugly", "{\"Enabled\":\"0\",\"app_id\":\"wefly-bugly\"}");
        CrashlyticsManager.getInstance().init("gpm", "{\"app_id\":\"wefly-gpm\",\"server_region\":\"north\"}");
        assertNull(CrashReport.appId);
        assertNull(CrashService.getInstance().config);
    }
}
