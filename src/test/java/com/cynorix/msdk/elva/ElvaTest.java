/*
 * Tests the AIHelp customer-support wrapper MSDKElvaManager, both when MSDKManager.init starts it
 * from the app settings and when init is called directly with its own arguments. Start results
 * reach Unity as an OnCallbackModuleInit message, often later, so tests take the Unity message
 * count as a mark before acting and wait for the expected JSON among the messages after it. The
 * second test then goes through user info, push token, entrances and language, checking what the
 * AIHelpSupport fields hold.
 */
package com.cynorix.msdk.elva;

import android.app.Activity;

import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.TestGame;
import com.unity3d.player.UnityPlayer;

import net.aihelp.config.enums.PushPlatform;
import net.aihelp.init.AIHelpSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ElvaTest {
    /**
     * The JSON bodies Unity receives for a failed and for a successful module start.
     */
    private static final String AIHELP_FAILED = "{\"moduleId\":\"MSDK_MOUDLE_DATA_AIHELP\",\"isSuccess\":false}";
    private static final String AIHELP_STARTED = "{\"moduleId\":\"MSDK_MOUDLE_DATA_AIHELP\",\"isSuccess\":true}";
    private final MSDKElvaManager elva = MSDKElvaManager.getInstance();

    /**
     * Waits for the AIHelp module's start result that reached Unity after mark.
     */
    private static void awaitAIHelpResult(int mark, String result) throws Exception {
        TestGame.await(() -> {
            // The list is read under its own lock because results may be appended from another
            // thread while the test polls.
            synchronized (UnityPlayer.messages) {
                // Only messages after mark are searched, so a result left by an earlier start
                // cannot end the wait.
                return UnityPlayer.messages.subList(mark, UnityPlayer.messages.size()).toString().contains(result);
            }
        });
    }

    @Test
    public void sdkStartStartsAIHelpFromTheSettings() throws Exception {
        TestGame.startSdk("");
        // The key is reset so the value asserted below must come from this init; unreadCount 4 is
        // the count the wrapper is expected to report back.
        AIHelpSupport.appKey = null;
        AIHelpSupport.unreadCount = 4;
        int mark = TestGame.unityMark();
        MSDKManager.getInstance().init();
        awaitAIHelpResult(mark, AIHELP_STARTED);
        TestGame.await(() -> elva.getUnReadMessageCount() == 4);
        assertEquals("wefly-aihelp-key", AIHelpSupport.appKey);
        assertEquals("wefly.aihelp.local", AIHelpSupport.domain);
        assertEquals("wefly_platform", AIHelpSupport.appId);
    }

    @Test
    public void initWithoutAKeyFailsAtOnceAndTheServiceKeepsWhatItIsGiven() throws Exception {
        Activity activity = TestGame.startSdk("");
        int mark = TestGame.unityMark();
        // An empty app key fails at once: the failure is already the first message after mark,
        // without any wait.
        elva.init(activity, "", "wefly.aihelp.local", "wefly_platform");
        assertEquals(AIHELP_FAILED, TestGame.unityMessage("OnCallbackModuleInit", mark));
        // Raw Unity messages look like a call, ending in the JSON and a closing parenthesis;
        // unityMessage returns just the JSON part.
        assertTrue(UnityPlayer.messages.get(mark).endsWith(AIHELP_FAILED + ")"));

        mark = TestGame.unityMark();
        elva.init(activity, "wefly-aihelp-key", "wefly.aihelp.local", "wefly_platform", "en");
        awaitAIHelpResult(mark, AIHELP_STARTED);
        assertEquals("en", AIHelpSupport.language);

        elva.setPushTokenAndPlatform("fcm-1");
        // Empty fields are expected to come out as null rather than empty strings, as serverId
        // shows below.
        elva.updateUserInfo("player-1", "Ace", "", "vip", "");
        assertEquals("player-1", AIHelpSupport.userConfig.userId);
        assertNull(AIHelpSupport.userConfig.serverId);
        // Setting a push token is expected to choose Firebase as the push platform.
        assertEquals(PushPlatform.FIREBASE, AIHelpSupport.pushPlatform);
        elva.showWithEntranceID("faq");
        // An entrance shown without a welcome text records no welcome message.
        assertNull(AIHelpSupport.shownWelcome);
        elva.showWithEntranceID("chat", "Hello pilot");
        assertEquals("chat", AIHelpSupport.shownEntrance);
        assertEquals("Hello pilot", AIHelpSupport.shownWelcome);
        // An empty language is expected to be ignored; only fr changes the language, and the push
        // token set earlier is still kept.
        elva.setSDKLanguage("");
        elva.setSDKLanguage("fr");
        assertEquals("fr", AIHelpSupport.language);
        assertEquals("fcm-1", AIHelpSupport.pushToken);
        assertTrue(elva.isElvaInitSuccess());
    }
}
