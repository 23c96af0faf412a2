/*
 * Checks that settings cached under the config file's name override the settings bundled as an
 * asset, and that caching an empty string brings the bundled settings back.
 */
package com.cynorix.msdk.core;

import com.cynorix.msdk.TestGame;
import com.cynorix.msdk.core.config.AppConfigManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    @Test
    public void cachedSettingsWinOverTheShippedOnesUntilCleared() throws Exception {
        String shipped = TestGame.asset(TestGame.start(), "MSDKApp-Config.json");
        // The first load of a process checks the app version, which may clear the cache.
        AppConfigManager.getMSDKAppConfig();
        // The bundled JSON is copied with two changes so the test can tell which source was read:
        // the timeout becomes 7 and the TikTok login entry is dropped.
        JSONObject cached = new JSONObject(shipped);
        cached.getJSONObject("report_strategy").put("background_timeout", 7);
        cached.getJSONObject("login").remove("tiktok");
        AppConfigManager.setAppStringValue("MSDKApp-Config.json", cached.toString());
        AppConfigManager.getMSDKAppConfig();
        assertEquals("7", AppConfigManager.getBackgroundTimeout());
        assertNull(AppConfigManager.getTikTokConfig());

        // An empty cached value counts as no cache, so the next load reads the asset again, whose
        // timeout is 300 and whose TikTok entry has a client key.
        AppConfigManager.setAppStringValue("MSDKApp-Config.json", "");
        AppConfigManager.getMSDKAppConfig();
        assertEquals("300", AppConfigManager.getBackgroundTimeout());
        assertEquals("wefly-tiktok-key", AppConfigManager.getTikTokConfig().clientKey);
    }
}
