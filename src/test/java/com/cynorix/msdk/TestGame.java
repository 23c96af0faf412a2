package com.cynorix.msdk;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.datareport.DataReportManager;
import com.cynorix.msdk.core.datareport.database.MSDKDatabaseHelper;

import com.cynorix.msdk.core.network.Callback;
import com.cynorix.msdk.core.network.HttpClientUtils;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.tools.ActivityUtil;
import com.solnoren.wefly.server.GameServer;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import org.json.JSONObject;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * The host's part in tests: the game's activity and the game-server stand-in, started once for
 * all test classes (they share one sandbox).
 */
public final class TestGame {
    public static GameServer server;

    public static Activity start() throws Exception {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        if (server == null) {
            server = new GameServer(asset(activity, "MSDKApp-Info.json"), asset(activity, "MSDKApp-Config.json"));
        }
        return activity;
    }

    public static String asset(Activity activity, String name) throws Exception {
        try (InputStream in = activity.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Starts the SDK as a new process of the game would: not yet started, in DID mode, holding no
     * earlier test's activity, with the shipped settings, or the cached config given.
     */
    public static Activity startSdk(String cachedConfig) throws Exception {
        settleReports();
        BaseUtil.setDefaultActivity(null);
        ActivityUtil.getInstance().setCurrentActivity(null);
        Activity activity = start();
        AppConfigManager.getMSDKAppConfig();
        AppConfigManager.setAppStringValue("MSDKApp-Config.json", cachedConfig);
        Field inited = MSDKManager.class.getDeclaredField("isInited");
        inited.setAccessible(true);
        inited.set(MSDKManager.getInstance(), false);
        MSDKManager.getInstance().isInitDidAccount = false;
        for (String name : new String[]{"initAccountID", "initAccountToken"}) {
            Field field = DidManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(DidManager.getInstance(), "");
        }
        DidManager.isParallelingDidAccount = false;
        server.events.clear();
        server.requests.clear();
        return activity;
    }

    /**
     * Waits until no report work of an earlier test runs: report sends end by row id, and each
     * test has a database of its own, so a late answer would delete or reset the next test's rows.
     */
    static void settleReports() throws Exception {
        MSDKDatabaseHelper db = (MSDKDatabaseHelper) field(DataReportManager.getInstance(), "databaseHelper");
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) field(DataReportManager.getInstance(), "dataReportTask");
        ThreadPoolExecutor http = (ThreadPoolExecutor) field(HttpClientUtils.getInstance(), "pool");
        if (db == null) {
            return;
        }
        await(() -> {
            if (http.getActiveCount() > 0 || tasks.getActiveCount() > 0) {
                return false;
            }
            CompletableFuture<Integer> drained = new CompletableFuture<>();
            db.getEventSize(drained::complete);
            drained.join();
            return http.getActiveCount() == 0 && tasks.getActiveCount() == 0;
        });
    }

    public static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Runs the main looper, its clock following real time, until the condition holds, for at
     * most 20 s.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /**
     * The first report event of that name, with its fields, that the server received. With
     * resend, the report cache is sent again every half second, as the heartbeat does.
     */
    public static JSONObject event(String name, boolean resend) throws Exception {
        return event(name, "", resend);
    }

    /**
     * The first such event whose event_desc holds the text.
     */
    public static JSONObject event(String name, String desc, boolean resend) throws Exception {
        JSONObject[] found = new JSONObject[1];
        long[] next = {0};
        await(() -> {
            if (resend && System.currentTimeMillis() > next[0]) {
                next[0] = System.currentTimeMillis() + 500;
                DataReportManager.getInstance().reUploadData();
            }
            synchronized (server.events) {
                for (JSONObject event : server.events) {
                    if (name.equals(event.optString("event")) && event.optString("event_desc").contains(desc)) {
                        found[0] = event;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * A copy of the requests the server received so far.
     */
    public static List<String> requests() {
        synchronized (server.requests) {
            return new ArrayList<>(server.requests);
        }
    }

    /**
     * Whether the text was stored in the report cache or sent to the server.
     */
    public static boolean seen(String text) {
        return rows(text) > 0 || server.requests.toString().contains(text);
    }

    /**
     * How many cached report rows hold that text.
     */
    public static long rows(String text) {
        try (SQLiteDatabase db = new MSDKDatabaseHelper(5).getReadableDatabase()) {
            return DatabaseUtils.queryNumEntries(db, "report_event", "event_content LIKE ?", new String[]{"%" + text + "%"});
        }
    }

    /**
     * The first Unity message to method at or after index from, waiting for it.
     */
    public static String unityMessage(String method, int from) throws InterruptedException {
        String[] found = new String[1];
        await(() -> {
            synchronized (UnityPlayer.messages) {
                for (int i = from; i < UnityPlayer.messages.size(); i++) {
                    String line = UnityPlayer.messages.get(i);
                    if (line.contains("." + method + "(")) {
                        found[0] = line.substring(line.indexOf('(') + 1, line.length() - 1);
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    public static int unityMark() {
        synchronized (UnityPlayer.messages) {
            return UnityPlayer.messages.size();
        }
    }

    /**
     * A network callback that completes with "ok:code:data" or "failed:code:msg".
     */
    public static class Result extends CompletableFuture<String> implements Callback {
        @Override
        public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
            complete("ok:" + code + ":" + data);
        }

        @Override
        public void onFailed(int code, String msg, String reqId, String traceParent) {
            complete("failed:" + code + ":" + msg);
        }

        public String result() throws Exception {
            return get(20, TimeUnit.SECONDS);
        }
    }
}
