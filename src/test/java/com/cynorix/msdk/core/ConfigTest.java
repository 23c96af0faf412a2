package com.cynorix.msdk.core;

import com.cynorix.msdk.TestGame;
import com.cynorix.msdk.core.config.AppConfigManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    private String shipped;

    @Before
    public void setUp() throws Exception {
        shipped = TestGame.asset(TestGame.start(), "MSDKApp-Config.json");
        // The first load of a process checks the app version, which may clear the cache.
        AppConfigManager.getMSDKAppConfig();
        AppConfigManager.setAppStringValue("MSDKApp-Config.json", "");
    }

    @Test
    public void shippedSettingsApplyEverySection() {
        AppConfigManager.getMSDKAppConfig();
        assertEquals("http://127.0.0.1:18630/report/v1/compact", AppConfigManager.config_report_host);
        assertEquals("wefly-report-key", AppConfigManager.config_report_key);
        assertEquals(300, AppConfigManager.config_background_timeout);
        assertTrue(AppConfigManager.getDomainIPConfig().isValid());
        assertEquals("http://127.0.0.1:18630", AppConfigManager.getAppConfig("domain"));
        assertEquals(1, AppConfigManager.getAppConfig("store_id"));
        assertEquals("localhost:18630", AppConfigManager.getIPHostForReport().ip);
        assertEquals("wefly-aihelp-key", AppConfigManager.getAiHelpConfig().getAIHelpAppKey());
        assertEquals("wefly-tiktok-key", AppConfigManager.getTikTokConfig().clientKey);
        assertTrue(AppConfigManager.getDiscordConfig().getDiscordAuthUri().contains("/discord/oauth2/authorize?"));
        assertTrue(AppConfigManager.config_report_disable_events.contains("__disabled_event__"));
        assertTrue(AppConfigManager.isEnableParallelRequest());
        assertTrue(AppConfigManager.getParallelRequestConfig().getParallelTargets().get(0).isDomain());
        assertTrue(AppConfigManager.getParallelRequestConfig().getParallelTargets().get(1).isIPV4());
        assertNull(AppConfigManager.getAppConfig("no_such_key"));
    }

    @Test
    public void cachedSettingsWinOverAssets() throws Exception {
        JSONObject cached = new JSONObject(shipped);
        cached.getJSONObject("report_strategy").put("online_heartbeat_interval", 30).put("background_timeout", 7);
        cached.getJSONObject("login").remove("tiktok");
        AppConfigManager.setAppStringValue("MSDKApp-Config.json", cached.toString());
        AppConfigManager.getMSDKAppConfig();
        assertEquals(30, AppConfigManager.config_heartbeat_interval);
        assertEquals("7", AppConfigManager.getBackgroundTimeout());
        assertNull(AppConfigManager.getTikTokConfig());

        AppConfigManager.setAppStringValue("MSDKApp-Config.json", "");
        AppConfigManager.getMSDKAppConfig();
        assertEquals(60, AppConfigManager.config_heartbeat_interval);
    }
}
