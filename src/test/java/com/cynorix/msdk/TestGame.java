package com.cynorix.msdk;

import android.app.Activity;

import com.cynorix.msdk.core.network.Callback;
import com.solnoren.wefly.server.GameServer;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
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
     * Runs the main looper until the condition holds, for at most 20 s.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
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
