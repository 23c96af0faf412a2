/*
 * Robolectric tests drive the MSDKManager singleton end to end against the GameServer that
 * TestGame holds. Each test checks what reaches the server, the report cache and the Unity message
 * log. Every test first calls TestGame.startSdk, which clears the init flags, the DID account
 * fields and the server's logs, so the shared singleton starts each test fresh. Checks on Unity
 * output take a unityMark before the call and search only the messages after it. Most results
 * arrive on background threads or as posted main-thread work, so waits go through TestGame.await,
 * which pumps the main looper for up to 20 s.
 */
package com.cynorix.msdk;

import android.os.Bundle;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.datareport.DataReportManager;
import com.cynorix.msdk.core.datareport.database.MSDKDatabaseHelper;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MSDKManagerTest {
    /**
     * One instance serves every test; only the reset in TestGame.startSdk keeps one test's state
     * out of the next.
     */
    private static final MSDKManager SDK = MSDKManager.getInstance();

    /**
     * Reads the config bundled in assets; tests that change the server's config put this text back
     * in a finally block so later tests see the shipped settings.
     */
    private static String shipped() throws Exception {
        return TestGame.asset(UnityPlayer.currentActivity, "MSDKApp-Config.json");
    }

    @Test
    public void initAppliesSettingsSavesDidReportsAndBeats() throws Exception {
        TestGame.startSdk("");
        JSONObject config = new JSONObject(TestGame.asset(TestGame.start(), "MSDKApp-Config.json"));
        config.getJSONObject("report_strategy").put("online_heartbeat_interval", 1);
        AppConfigManager.setAppStringValue("MSDKApp-Config.json", config.toString());
        // Taken before init so the module-init message found below can only come from this init.
        int mark = TestGame.unityMark();
        SDK.init();
        assertEquals(1, AppConfigManager.config_heartbeat_interval);
        assertEquals("{\"moduleId\":\"MSDK_MOUDLE_DATA_REPORT\",\"isSuccess\":true}",
                TestGame.unityMessage("OnCallbackModuleInit", mark));
        // The DID arrives asynchronously after init returns, so it is polled rather than read
        // once.
        TestGame.await(() -> !SDK.getDid().isEmpty());
        // With resend true the helper re-uploads the report cache every half second until the
        // event shows up at the server.
        JSONObject launch = TestGame.event("__launch_event__", true);
        assertFalse(launch.getString("install_uuid").isEmpty());
        assertEquals("com.solnoren.wefly", launch.getString("package_name"));
        TestGame.event("__install_event__", true);
        TestGame.event("__online_time__", true);
        // The callback info carries the DID only once it has arrived, so this is polled as well.
        TestGame.await(() -> SDK.getCallbackInfo().contains("\"did\":\"" + SDK.getDid() + "\""));
    }

    @Test
    public void initWithAccountKeepsOneDidAndAccountFromStartToStart() throws Exception {
        JSONObject first = null;
        // Two starts in a row; startSdk clears the in-memory account id and token, so matching
        // values on the second pass must come from what the first start saved.
        for (int start = 0; start < 2; start++) {
            TestGame.startSdk("");
            int mark = TestGame.unityMark();
            SDK.initWithAccount();
            JSONObject result = new JSONObject(TestGame.unityMessage("OnCallbackInitDidAccount", mark));
            assertTrue(result.getString("did").startsWith("did-"));
            assertTrue(result.getString("accountID").startsWith("aid-"));
            assertTrue(result.getString("token").startsWith("token-"));
            // The account id is stored after the Unity callback is sent, so the test waits for it
            // before comparing.
            TestGame.await(() -> SDK.getInitAccountID().equals(result.optString("accountID")));
            assertEquals(result.getString("did"), SDK.getDid());
            // Skipped on the first pass, when there is nothing earlier to compare with.
            if (first != null) {
                assertEquals(first.getString("did"), result.getString("did"));
                assertEquals(first.getString("accountID"), result.getString("accountID"));
            }
            first = result;
        }
    }

    @Test
    public void requestParallelRacesTheTargetsForDidAndAccount() throws Exception {
        TestGame.startSdk("");
        AppConfigManager.getMSDKAppConfig();
        int mark = TestGame.unityMark();
        SDK.requestParallel();
        JSONObject result = new JSONObject(TestGame.unityMessage("OnCallbackRequestDidAccount", mark));
        assertTrue(result.getString("did").startsWith("did-"));
        assertTrue(result.getString("accountID").startsWith("aid-"));
        assertFalse(result.getString("token").isEmpty());
    }

    @Test
    public void lazyGetDidAsksTheIpListWhenNoDidCame() throws Exception {
        Thread.sleep(2500); // lets the delayed lookups of earlier tests end
        TestGame.startSdk("");
        AppConfigManager.getMSDKAppConfig();
        com.cynorix.msdk.core.network.NetworkManager.getInstance().initIPDomain();
        assertTrue(SDK.isNeedLazyGetDid());
        SDK.lazyGetDID();
        TestGame.await(() -> !SDK.getDid().isEmpty());
        // The server logs each request as method, path and "@host:port", so this entry shows the
        // DID came through the address localhost:18630.
        assertTrue(TestGame.server.requests.toString().contains("POST /api/v1/getDid @localhost:18630"));
        assertFalse(SDK.isNeedLazyGetDid());
    }

    @Test
    public void theAddressesOfAnHttpsDomainAreNotAskedInCleartext() throws Exception {
        Thread.sleep(2500); // lets the delayed lookups of earlier tests end
        JSONObject config = new JSONObject(TestGame.asset(TestGame.start(), "MSDKApp-Config.json"));
        // The domain is switched to an https URL, while the server here answers plain HTTP; the
        // assertion below expects that no getDid request reaches it in cleartext.
        config.getJSONObject("domain_ip").put("domain", "https://127.0.0.1:18630");
        config.getJSONObject("report_strategy").put("report_timeout", 2); // the stand-in never answers TLS
        TestGame.startSdk(config.toString());
        AppConfigManager.getMSDKAppConfig();
        com.cynorix.msdk.core.network.NetworkManager.getInstance().initIPDomain();
        // The HTTP client's pool is read by reflection so the test can wait until its queue is
        // empty; without that, a missing request might simply not have been sent yet.
        ThreadPoolExecutor http = (ThreadPoolExecutor) TestGame.field(
                com.cynorix.msdk.core.network.HttpClientUtils.getInstance(), "pool");
        DidManager.getInstance().getDidFromIP();
        TestGame.await(() -> http.getCompletedTaskCount() == http.getTaskCount()); // every request, this one too, ended
        assertFalse(TestGame.requests().toString().contains("/api/v1/getDid"));
    }

    @Test
    public void trackedEventsReachTheServerAndLeaveTheCache() throws Exception {
        TestGame.startSdk("");
        SDK.init();
        SDK.trackEvent("game_level_up", "{\"level\":3}");
        SDK.trackAttributionEvent("game_attribution", "{\"source\":\"ad\"}");
        // The two events are stored from different threads, in either order; a flush sends the
        // rows counted so far, so it waits until both are stored and counted.
        TestGame.await(() -> TestGame.rows("game_level_up") > 0 && TestGame.seen("game_attribution"));
        // Waits until no report send or report task is still running, so the flush below starts
        // from a quiet state.
        TestGame.settleReports();
        SDK.flushRecords();
        JSONObject event = TestGame.event("game_level_up", false);
        assertEquals("{\"level\":3}", event.getString("event_desc"));
        assertEquals("android", event.getString("os"));
        assertEquals("10001", event.getString("app_id"));
        TestGame.event("game_attribution", false);
        // The row leaves the cache only after the server has accepted the send, so this is polled.
        TestGame.await(() -> TestGame.rows("game_level_up") == 0);
    }

    /**
     * Holds the report database's thread until the returned latch is counted down.
     */
    private static CountDownLatch holdDatabase() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        ((MSDKDatabaseHelper) TestGame.field(DataReportManager.getInstance(), "databaseHelper")).getEventSize(size -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared, so the thread still shows it was
                // interrupted.
                Thread.currentThread().interrupt();
            }
        });
        // Callers count this down in a finally block; a latch left closed would keep the database
        // thread blocked for later tests.
        return release;
    }

    /**
     * Tracks the events and waits until their inserts wait in the database's queue.
     */
    private static void track(String... names) throws Exception {
        // trackEvent hands its work to this pool; once its completed count equals its task count,
        // every event tracked here has passed its insert on to the database.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) TestGame.field(DataReportManager.getInstance(), "dataReportTask");
        for (String name : names) {
            SDK.trackEvent(name, "{}");
        }
        TestGame.await(() -> pool.getCompletedTaskCount() == pool.getTaskCount());
    }

    @Test
    public void eventsTrackedDuringAFlushAreEachSentOnce() throws Exception {
        TestGame.startSdk("");
        SDK.init();
        // The launch report is awaited and flushed first, so the events counted below come only
        // from this test's tracks.
        TestGame.event("__launch_event__", false);
        SDK.flushRecords();
        track("game_before");
        TestGame.await(() -> TestGame.seen("game_before"));
        // From here on, inserts and the flush's query pile up behind the held database thread, so
        // they all run in order once it is released.
        CountDownLatch release = holdDatabase();
        try {
            track("game_held_0", "game_held_1");
            SDK.flushRecords(); // its query waits behind the held events' inserts
        } finally {
            release.countDown();
        }
        // game_held_1 is the last of the held inserts, so once it is seen both held events are
        // stored or sent.
        TestGame.await(() -> TestGame.seen("game_held_1"));
        TestGame.settleReports();
        SDK.flushRecords();
        List<String> names = new ArrayList<>(Arrays.asList("game_before", "game_held_0", "game_held_1"));
        for (String name : names) {
            TestGame.event(name, false);
        }

        // Ten events: with the batch of five named below, 10 / 5 gives two flushes set off by
        // inserts alone while the database is held.
        List<String> burst = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            burst.add("game_burst_" + i);
        }
        release = holdDatabase();
        try {
            track(burst.toArray(new String[0])); // two batches' worth: each insert waits, then each fifth flushes
        } finally {
            release.countDown();
        }
        TestGame.await(() -> TestGame.seen("game_burst_9"));
        TestGame.settleReports();
        SDK.flushRecords();
        for (String name : burst) {
            TestGame.event(name, false);
        }
        names.addAll(burst);
        // Gives any duplicate send time to arrive before the counts are taken.
        Thread.sleep(500);
        for (String name : names) {
            // The server appends to this list from its own thread, so it is read under the list's
            // lock.
            synchronized (TestGame.server.events) {
                // Each event must reach the server exactly once, so a count of 0 or 2 fails with
                // the event's name as the message.
                assertEquals(name, 1, TestGame.server.events.stream().filter(e -> name.equals(e.optString("event"))).count());
            }
        }
    }

    @Test
    public void failedSendKeepsRowsForTheNextUpload() throws Exception {
        TestGame.startSdk("");
        SDK.init();
        // A wrong token makes the server reject the send, which leaves the event in the cache.
        DataReportManager.getInstance().setSendUrl("http://127.0.0.1:18630/report/v1/compact?token=wrong");
        SDK.trackEvent("game_kept", "{}");
        TestGame.await(() -> TestGame.rows("game_kept") == 1);
        SDK.flushRecords();
        // The event's name appears in the logged request, which shows the send was tried and not
        // skipped.
        TestGame.await(() -> TestGame.server.requests.toString().contains("game_kept"));
        // Gives the SDK time to handle the rejection before the cache is checked; a deletion there
        // would drop the count below 1.
        Thread.sleep(300);
        assertEquals(1, TestGame.rows("game_kept"));
        DataReportManager.getInstance().setSendUrl("http://127.0.0.1:18630/report/v1/compact?token=wefly-report-key");
        // With the right URL set again, the cached row is sent once more, and the row is deleted
        // after the server accepts it.
        DataReportManager.getInstance().reUploadData();
        TestGame.event("game_kept", true);
        TestGame.await(() -> TestGame.rows("game_kept") == 0);
    }

    @Test
    public void droppedEventsAreNeverStored() throws Exception {
        TestGame.startSdk("");
        SDK.init();
        // The three events below are each expected to be dropped before storage: a pre-event name
        // while pre events are off, the disabled name, and an empty name.
        SDK.setPreEventEnable(false);
        SDK.trackEvent("__push_click__", "{}");
        SDK.trackEvent("__disabled_event__", "{}");
        SDK.trackEvent("", "{\"empty\":1}");
        SDK.setPreEventEnable(true);
        // The marker gives the test a point to wait for; once it is seen, the earlier tracks are
        // taken as handled.
        SDK.trackEvent("game_marker", "{}");
        TestGame.await(() -> TestGame.seen("game_marker"));
        // "empty" is a word in the nameless event's description, so it would show up in a stored
        // row or a request.
        assertFalse(TestGame.seen("__push_click__") || TestGame.seen("__disabled_event__") || TestGame.seen("empty"));
    }

    @Test
    public void userInfoAndClientVersionReachJavaNativeAndReports() throws Exception {
        TestGame.startSdk("");
        SDK.init();
        HashMap<String, String> user = new HashMap<>();
        user.put("accountId", "acc-7");
        user.put("roleId", "role-8");
        user.put("zoneId", "zone-9");
        user.put("level", "12");
        SDK.setUserInfo(user);
        SDK.updateClientVersion("2.0.1");
        // An empty version must not overwrite the stored one; both checks below still expect
        // 2.0.1.
        SDK.updateClientVersion("");
        assertEquals("role-8", MSDKUserInfoManager.getInstance().getRoleId());
        assertEquals("2.0.1", MSDKUserInfoManager.getInstance().getClientVersion());
        // The same user fields have to appear in the callback info sent to Unity and, further
        // down, in each report event.
        JSONObject info = new JSONObject(SDK.getCallbackInfo());
        assertEquals("acc-7", info.getString("account_id"));
        assertEquals("zone-9", info.getString("zone_id"));
        assertEquals("2.0.1", info.getString("client_version"));
        assertFalse(info.getString("install_uuid").isEmpty());
        SDK.trackEvent("game_with_user", "{}");
        JSONObject event = TestGame.event("game_with_user", true);
        assertEquals("acc-7", event.getString("account_id"));
        assertEquals("2.0.1", event.getString("client_version"));
    }

    @Test
    public void updateAppConfigStoresANewerConfigOnly() throws Exception {
        TestGame.startSdk("");
        SDK.init();
        // Version 2 is taken as newer than the shipped config, and the timeout of 42 makes the new
        // config easy to spot once it has been applied.
        JSONObject newer = new JSONObject(shipped()).put("version", "2");
        newer.getJSONObject("report_strategy").put("background_timeout", 42);
        TestGame.server.setConfig(newer.toString());
        try {
            SDK.UpdateLocalAppConfig("MSDKApp-Config.json");
            // The version is stored just before the new config is applied.
            TestGame.await(() -> "2".equals(AppConfigManager.getAppStringValue("MSDKApp-Config.json_version"))
                    && "42".equals(AppConfigManager.getBackgroundTimeout()));

            // The same version 2 is now served with 43; since it is not newer, the stored config
            // should keep 42.
            newer.getJSONObject("report_strategy").put("background_timeout", 43);
            TestGame.server.setConfig(newer.toString());
            int requests = TestGame.server.requests.size();
            SDK.UpdateLocalAppConfig("MSDKApp-Config.json");
            // The download has gone out once the request count grows; the marker event then gives
            // time for the answer to be handled before the check.
            TestGame.await(() -> TestGame.server.requests.size() > requests);
            SDK.trackEvent("game_after_config", "{}");
            TestGame.await(() -> TestGame.seen("game_after_config"));
            assertTrue(AppConfigManager.getAppStringValue("MSDKApp-Config.json").contains("\"background_timeout\":42"));

        } finally {
            // Restores the shipped config on the server even if an assertion failed, since the
            // server is shared by later tests.
            TestGame.server.setConfig(shipped());
        }
    }

    @Test
    public void pushClickBeforeInitWaitsAndAfterInitGoesToUnity() throws Exception {
        TestGame.startSdk("");
        Bundle extras = new Bundle();
        extras.putString("msdk_task_id", "task-1");
        extras.putString("msdk_custom_extend", "ext-1");
        SDK.PerformIntent(extras);
        assertEquals("{\"taskId\":\"task-1\",\"customExtend\":\"ext-1\"}", SDK.loadPushItemClicked());
        assertEquals("", SDK.loadPushItemClicked());

        // A click held before init is reported by init as a __push_click__ event, with the extras
        // inside event_desc.
        SDK.PerformIntent(extras);
        SDK.init();
        assertEquals("ext-1", new JSONObject(TestGame.event("__push_click__", true).getString("event_desc")).getString("msdk_custom_extend"));

        int mark = TestGame.unityMark();
        extras.putString("msdk_task_id", "task-2");
        // After init the click goes straight to Unity, and task-2 shows it is the new click and
        // not the held one.
        SDK.PerformIntent(extras);
        assertTrue(TestGame.unityMessage("OnCallbackPushModule", mark).contains("\"taskId\":\"task-2\""));
    }

    @Test
    public void resumeAfterTheBackgroundTimeoutStartsANewSession() throws Exception {
        JSONObject config = new JSONObject(TestGame.asset(TestGame.start(), "MSDKApp-Config.json"));
        // A timeout of 0 makes any pause end the session; the 1100 ms sleep below keeps the pause
        // longer than a whole second.
        config.getJSONObject("report_strategy").put("background_timeout", 0);
        // The server hands out the same timeout, so a config download meanwhile keeps it.
        TestGame.server.setConfig(config.toString());
        try {
            TestGame.startSdk(config.toString());
            SDK.init();
            String firstSession = new JSONObject(TestGame.event("__launch_event__", true).getString("event_desc")).getString("session_id");
            SDK.onApplicationPause(true);
            Thread.sleep(1100);
            SDK.onApplicationPause(false);
            // The exit event closes the first session, so it carries that session's id.
            JSONObject exit = new JSONObject(TestGame.event("__exit_event__", true).getString("event_desc"));
            assertEquals(firstSession, exit.getString("session_id"));
            // Splitting on the name gives one more piece than it has hits, so more than 2 pieces
            // means at least two launch events went out: the first start and the new session.
            TestGame.await(() -> TestGame.requests().toString().split("__launch_event__").length > 2);
        } finally {
            TestGame.server.setConfig(shipped());
        }
    }

    @Test
    public void networkCheckSendsItsResultToUnity() throws Exception {
        TestGame.startSdk("");
        SDK.init();
        int mark = TestGame.unityMark();
        // Of the three targets, one is served, one is missing and one cannot be parsed as a URL.
        SDK.networkCheck(new String[]{"http://127.0.0.1:18630/ping", "http://127.0.0.1:18630/missing", "not a url"}, 5, "wefly");
        JSONObject result = new JSONObject(TestGame.unityMessage("CallBackPingResult", mark));
        assertEquals(1, result.getInt("result_code"));
        JSONArray custom = result.getJSONArray("result_custom");
        // Two custom results are expected for the three targets given.
        assertEquals(2, custom.length());
        // A cost_total other than -1 shows that a time was measured for the first target.
        assertNotEquals(-1, custom.getJSONObject(0).getInt("cost_total"));
        JSONArray sdk = result.getJSONArray("result_sdk");
        assertEquals(2, sdk.length());
        for (int i = 0; i < sdk.length(); i++) {
            // The entry's JSON is the failure message, so a failing run shows which SDK result
            // lacked the client field.
            assertTrue(sdk.getJSONObject(i).toString(), sdk.getJSONObject(i).getJSONObject("target_ret").has("client"));
        }
    }
}
