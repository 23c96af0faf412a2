/*
 * Wraps the AIHelpSupport customer-support API: start-up, user info, push token, language, opening
 * the support screen and counting unread messages, with an XLogger event written after most calls.
 * init checks the three keys, opens an MSDKTrace span and reports the module result to
 * MSDKManager. On valid input that result arrives later, in the AIHelp initialised callback, which
 * also starts unread-count polling. The single instance holds the state shared between calls: the
 * success flag, the last unread count, and the last FCM token, which updateUserInfo binds again
 * after each user update.
 */
package com.cynorix.msdk.elva;

import android.app.Activity;
import android.text.TextUtils;

import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.core.trace.MSDKTrace;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.XLogger;

import net.aihelp.config.ApiConfig;
import net.aihelp.config.UserConfig;
import net.aihelp.config.enums.PushPlatform;
import net.aihelp.init.AIHelpSupport;
import net.aihelp.ui.listener.OnAIHelpInitializedCallback;
import net.aihelp.ui.listener.OnMessageCountArrivedCallback;

public class MSDKElvaManager {
    public static MSDKElvaManager instance;
    public static final String TAG = "MSDKElvaManager";

    /**
     * 是否初始化成功
     */
    private boolean isInitSuccess = false;
    /**
     * Latest count delivered by the polling started in the init callback; 0 until the first
     * delivery.
     */
    private int unReadMessageCount = 0;

    /**
     * 埋点标识 初始化aihelp
     */
    public static final String XLOG_AIHELP_INIT = "aihelp_init";
    /**
     * 埋点标识 更新aihelp用户信息
     */
    public static final String XLOG_AIHELP_UPDATE_USERINFO = "aihelp_update_userInfo";
    /**
     * 操作结果成功，通用
     */
    public static final String XLOG_SUCCESS = "success";
    /**
     * Stored only by the one-argument setPushTokenAndPlatform; while empty, updateFcmTokenToAiHelp
     * binds nothing.
     */
    private String fcmToken = "";
    /**
     * 埋点标识 绑定推送token
     */
    public static final String XLOG_AIHELP_BIND_FCMTOKEN = "aihelp_bind_fcmToken";
    /**
     * 埋点标识 获取aihelp未读信息
     */
    public static final String XLOG_AIHELP_GET_UNREADMSG = "aihelp_get_unreadMsg";
    /**
     * 埋点标识 显示aihelp入口
     */
    public static final String XLOG_AIHELP_SHOW_ENTRANCE = "aihelp_show_entrance";
    /**
     * 埋点标识 显示aihelp入口时的欢迎信息
     */
    public static final String XLOG_AIHELP_SHOW_ENTRANCE_WELCOME = "aihelp_show_welcome";
    /**
     * 埋点标识 重置用户信息
     */
    public static final String XLOG_AIHELP_RESET_USERINFO = "aihelp_reset_userInfo";
    /**
     * 埋点标识 设置aihelp语言
     */
    public static final String XLOG_AIHELP_SET_LANGUAGE = "aihelp_set_language";

    /**
     * Synchronised on the class, so concurrent first calls create one instance.
     */
    public static synchronized MSDKElvaManager getInstance() {
        if (null == instance) {
            instance = new MSDKElvaManager();
        }
        return instance;
    }

    /**
     * 获得SDK版本号
     *
     * @return SDK版本号
     */
    public static String getSDKVersion() {
        // Never returns null: a null result or any throwable from AIHelpSupport gives an empty
        // string.
        String sdkVersion = "";
        try {
            sdkVersion = AIHelpSupport.getSDKVersion();
        } catch (Throwable throwable) {
            BaseUtil.MSDKLogE(TAG, "getSDKVersion, Throwable: " + throwable.toString());
        }
        return sdkVersion != null ? sdkVersion : "";
    }

    /**
     * 初始化Elva
     *
     * @param activity 传入当前启动的activity
     * @param appKey   AIHelp后台获取
     * @param domain   AIHelp后台获取
     * @param appId    AIHelp后台获取
     */
    public void init(Activity activity, String appKey, String domain, String appId) {

        // The empty intentMessage makes internalInit use the four-argument AIHelpSupport.init.
        init(activity, appKey, domain, appId, "");
    }

    /**
     * 初始化Elva
     *
     * @param activity      传入当前启动的activity
     * @param appKey        AIHelp后台获取
     * @param domain        AIHelp后台获取
     * @param appId         AIHelp后台获取
     * @param intentMessage 传入跳转需要的参数
     */
    public void init(final Activity activity, final String appKey, final String domain, final String appId, final String intentMessage) {
        // The span opened here is closed on every path shown: below on invalid input, in the catch
        // of internalInit, or in the initialised callback.
        MSDKTrace.getInstance().startTrace("MSDKInitElva");

        // All three keys are required; if any is null or empty, failure is reported to MSDKManager
        // without calling AIHelp.
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(domain) || TextUtils.isEmpty(appId)) {
            BaseUtil.MSDKLogE(TAG, "init, parameters is null or Empty");
            MSDKTrace.getInstance().endTrace("MSDKInitElva", false);
            XLogger.d(XLOG_AIHELP_INIT, "failed with no params");
            MSDKManager.getInstance().postModuleInitResult("MSDK_MOUDLE_DATA_AIHELP", false);
            return;
        }

        internalInit(activity, appKey, domain, appId, intentMessage);
    }

    /**
     * 私有初始化函数
     */
    private void internalInit(final Activity activity, String appKey, String domain, String appId, String intentMessage) {
        try {
            if (TextUtils.isEmpty(intentMessage)) {
                AIHelpSupport.init(activity, appKey, domain, appId);
            } else {
                AIHelpSupport.init(activity, appKey, domain, appId, intentMessage);
            }

            // The outcome is known only in this callback; until it runs, isElvaInitSuccess returns
            // false.
            AIHelpSupport.setOnAIHelpInitializedCallback(new OnAIHelpInitializedCallback() {
                @Override
                public void onAIHelpInitialized(boolean isSuccess, String errorMessage) {
                    isInitSuccess = isSuccess;
                    BaseUtil.MSDKLogD(TAG, "internalInit, onAIHelpInitialized: isSuccess=" + isSuccess + " message=" + errorMessage);
                    XLogger.d(XLOG_AIHELP_INIT, isSuccess ? XLOG_SUCCESS : "failed:" + errorMessage);

                    MSDKTrace.getInstance().endTrace("MSDKInitElva", isSuccess);
                    MSDKManager.getInstance().postModuleInitResult("MSDK_MOUDLE_DATA_AIHELP", isInitSuccess);

                    // Polling starts whether init succeeded or failed; each count that arrives
                    // overwrites unReadMessageCount.
                    AIHelpSupport.startUnreadMessageCountPolling(new OnMessageCountArrivedCallback() {
                        @Override
                        public void onMessageCountArrived(int i) {
                            BaseUtil.MSDKLogD(TAG, "onMessageCountArrived msgCount=" + i);
                            unReadMessageCount = i;

                            XLogger.d(XLOG_AIHELP_GET_UNREADMSG, "msgCount:" + unReadMessageCount);
                        }
                    });
                }
            });

        } catch (Throwable throwable) {
            // A throw from AIHelpSupport.init or from registering the callback reports failure at
            // once, and no polling is started.
            isInitSuccess = false;
            BaseUtil.MSDKLogE(TAG, "internalInit, Throwable: " + throwable.toString());
            MSDKTrace.getInstance().endTrace("MSDKInitElva", false);
            MSDKManager.getInstance().postModuleInitResult("MSDK_MOUDLE_DATA_AIHELP", false);
        }
    }

    /**
     * 更新用户信息
     */
    public void updateUserInfo(String userId, String userName, String serverId, String userTags, String customData) {
        // Only non-empty arguments are set on the builder, so an empty or null argument leaves
        // that field unset in the UserConfig.
        try {
            UserConfig.Builder userConfigBuilder = new UserConfig.Builder();
            if (!TextUtils.isEmpty(userId)) {
                userConfigBuilder.setUserId(userId);
            }

            if (!TextUtils.isEmpty(userName)) {
                userConfigBuilder.setUserName(userName);
            }

            if (!TextUtils.isEmpty(serverId)) {
                userConfigBuilder.setServerId(serverId);
            }

            if (!TextUtils.isEmpty(userTags)) {
                userConfigBuilder.setUserTags(userTags);
            }

            if (!TextUtils.isEmpty(customData)) {
                userConfigBuilder.setCustomData(customData);
            }
            AIHelpSupport.updateUserInfo(userConfigBuilder.build());
            XLogger.d(XLOG_AIHELP_UPDATE_USERINFO, XLOG_SUCCESS);
            // Binds the stored FCM token again after each user update; this is skipped if the
            // update throws, since control jumps to the catch first.
            updateFcmTokenToAiHelp();
        } catch (Throwable throwable) {
            BaseUtil.MSDKLogE(TAG, "updateUserInfo, Throwable: " + throwable.toString());
        }
    }

    /**
     * 显示入口界面
     *
     * @param entranceId 入口ID
     */
    public void showWithEntranceID(String entranceId) {
        // Any throwable from AIHelpSupport.show reaches the caller, and the event log entry is
        // written only after show returns.
        AIHelpSupport.show(entranceId);
        XLogger.d(XLOG_AIHELP_SHOW_ENTRANCE, XLOG_SUCCESS);
        BaseUtil.MSDKLogD(TAG, "showWithEntranceID:" + entranceId);
    }

    /**
     * 重置Elva用户信息
     */
    public void resetUserInfo() {
        AIHelpSupport.resetUserInfo();
        XLogger.d(XLOG_AIHELP_RESET_USERINFO, XLOG_SUCCESS);
    }

    /**
     * 显示入口界面
     *
     * @param entranceId     入口ID
     * @param welcomeMessage 带欢迎语的聊天界面
     */
    public void showWithEntranceID(String entranceId, String welcomeMessage) {
        // Both values go into one ApiConfig; a throw behaves as in the one-argument overload.
        AIHelpSupport.show(new ApiConfig(entranceId, welcomeMessage));
        XLogger.d(XLOG_AIHELP_SHOW_ENTRANCE_WELCOME, XLOG_SUCCESS);
        BaseUtil.MSDKLogD(TAG, "showWithEntranceID:" + entranceId + " welcomeMessage=" + welcomeMessage);
    }

    /**
     * 绑定手机令牌和推送平台
     *
     * @param token        令牌
     * @param pushPlatform enum类
     */
    public void setPushTokenAndPlatform(String token, PushPlatform pushPlatform) {
        // Passes the token on without storing it, so updateUserInfo does not bind a token given
        // this way again.
        AIHelpSupport.setPushTokenAndPlatform(token, pushPlatform);
    }

    /**
     * 绑定手机令牌和推送平台
     *
     * @param token 令牌
     */
    public void setPushTokenAndPlatform(String token) {
        BaseUtil.MSDKLogD(TAG, "setPushTokenAndPlatform:" + token);
        // Stored before binding so that updateUserInfo can bind it again later with the FIREBASE
        // platform.
        fcmToken = token;
        AIHelpSupport.setPushTokenAndPlatform(token, PushPlatform.FIREBASE);
        XLogger.d(XLOG_AIHELP_BIND_FCMTOKEN, XLOG_SUCCESS);
    }

    public void updateFcmTokenToAiHelp() {
        if (!TextUtils.isEmpty(fcmToken)) {
            AIHelpSupport.setPushTokenAndPlatform(fcmToken, PushPlatform.FIREBASE);
        }
    }

    /**
     * 设置当前使用的语言
     *
     * @param lang 语言类型
     */
    public void setSDKLanguage(String lang) {
        // Null or empty languages are skipped and throwables are logged; updateLanguage passes any
        // value to AIHelp and lets throwables reach the caller.
        if (!TextUtils.isEmpty(lang)) {
            try {
                {
                    AIHelpSupport.updateSDKLanguage(lang);
                    XLogger.d(XLOG_AIHELP_SET_LANGUAGE, XLOG_SUCCESS);
                }
            } catch (Throwable throwable) {
                BaseUtil.MSDKLogE(TAG, "setSDKLanguage, Throwable: " + throwable.toString());
            }
        }
    }

    /**
     * Elva是否初始化成功
     *
     * @return true表示初始化成功
     */
    public boolean isElvaInitSuccess() {
        return isInitSuccess;
    }

    /**
     * 更新Elva语言
     *
     * @param language 语言缩写 如:zh-cn
     */
    public void updateLanguage(String language) {
        AIHelpSupport.updateSDKLanguage(language);
    }

    /**
     * 获取未读信息
     *
     * @return 数目
     */
    public int getUnReadMessageCount() {
        // Returns the cached value without asking AIHelp, so it changes only when the next polled
        // count arrives.
        return unReadMessageCount;
    }

}
