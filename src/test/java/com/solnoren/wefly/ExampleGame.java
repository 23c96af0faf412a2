package com.solnoren.wefly;

import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.TestGame;
import com.cynorix.msdk.core.datareport.DataReportManager;
import com.solnoren.wefly.server.GameServer;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * The example game: it starts the game's server stand-in and the game's activity, then calls
 * the SDK as the game's scripts do at start, and prints what reached Unity and the server.
 * Run with: mvn -q test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    @Test
    public void play() throws Exception {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        GameServer server = new GameServer(TestGame.asset(activity, "MSDKApp-Info.json"), TestGame.asset(activity, "MSDKApp-Config.json"));
        try {
            MSDKManager sdk = MSDKManager.getInstance();
            sdk.initWithAccount();
            HashMap<String, String> user = new HashMap<>();
            user.put("accountId", "player-1");
            user.put("roleId", "pilot-1");
            user.put("zoneId", "1");
            user.put("level", "3");
            sdk.setUserInfo(user);
            sdk.trackEvent("tutorial_done", "{\"step\":5}");
            sdk.trackEvent("first_flight", "{\"distance\":120}");
            run(1);
            sdk.flushRecords();
            run(6);
            DataReportManager.getInstance().reUploadData();
            run(1);

            System.out.println("== Messages that reached Unity");
            synchronized (UnityPlayer.messages) {
                UnityPlayer.messages.forEach(System.out::println);
            }
            System.out.println("== Requests the server received");
            synchronized (server.requests) {
                server.requests.forEach(System.out::println);
            }
            System.out.println("== Events the server received");
            synchronized (server.events) {
                server.events.forEach(event -> System.out.println(event.optString("event") + " " + event.optString("event_desc")));
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Lets the SDK's threads and the main looper run for that many seconds.
     */
    private static void run(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }
}
