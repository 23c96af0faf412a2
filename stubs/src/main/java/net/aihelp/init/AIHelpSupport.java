/*
 * Stand-in for the AIHelp customer-service SDK (net.aihelp), a service this device cannot reach:
 * it keeps what it is given, and answers init and the unread count on the main thread.
 */
package net.aihelp.init;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import net.aihelp.config.ApiConfig;
import net.aihelp.config.UserConfig;
import net.aihelp.config.enums.PushPlatform;
import net.aihelp.ui.listener.OnAIHelpInitializedCallback;
import net.aihelp.ui.listener.OnMessageCountArrivedCallback;

public class AIHelpSupport {
    public static String appKey;
    public static String domain;
    public static String appId;
    public static String language;
    /**
     * The unread messages the service holds for the user.
     */
    public static int unreadCount;
    /**
     * The entrance shown last, with its welcome message if any.
     */
    public static String shownEntrance;
    public static String shownWelcome;
    public static UserConfig userConfig;
    public static String pushToken;
    public static PushPlatform pushPlatform;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static String getSDKVersion() {
        return "5.0.0-standin";
    }

    public static void init(Context context, String appKey, String domain, String appId) {
        AIHelpSupport.appKey = appKey;
        AIHelpSupport.domain = domain;
        AIHelpSupport.appId = appId;
    }

    public static void init(Context context, String appKey, String domain, String appId, String language) {
        init(context, appKey, domain, appId);
        AIHelpSupport.language = language;
    }

    /**
     * Answers after init: success when app key, domain and app id were all given.
     */
    public static void setOnAIHelpInitializedCallback(OnAIHelpInitializedCallback callback) {
        boolean ok = !TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(domain) && !TextUtils.isEmpty(appId);
        MAIN.post(() -> callback.onAIHelpInitialized(ok, ok ? "" : "app key, domain and app id are required"));
    }

    public static void startUnreadMessageCountPolling(OnMessageCountArrivedCallback callback) {
        MAIN.post(() -> callback.onMessageCountArrived(unreadCount));
    }

    public static void updateUserInfo(UserConfig config) {
        userConfig = config;
    }

    public static void resetUserInfo() {
        userConfig = null;
    }

    public static void show(String entranceId) {
        shownEntrance = entranceId;
        shownWelcome = null;
    }

    public static void show(ApiConfig config) {
        shownEntrance = config.entranceId;
        shownWelcome = config.welcomeMessage;
    }

    public static void setPushTokenAndPlatform(String token, PushPlatform platform) {
        pushToken = token;
        pushPlatform = platform;
    }

    public static void updateSDKLanguage(String language) {
        AIHelpSupport.language = language;
    }
}
