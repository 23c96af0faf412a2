/*
 * Keeps one process-wide account session and drives sign-in through Google, Facebook, TikTok and
 * Discord to switch the logged-in account, bind or unbind a provider, and refresh Facebook friends
 * on the account server. init must run first: it stores the Activity that later steps read,
 * configures NetworkManager with keys from AppConfigManager, sets the API domain and fetches the
 * account ID and token for the device ID. Each public entry point records the pending purpose in
 * currentTokenIndex and starts the provider's UI. The answer returns through onActivityResult, the
 * Facebook LoginManager callback or performIntent, and that index decides which server request is
 * posted. Outcomes go to the stored Java listener, where one exists, and as JSON through
 * UnityBridge to the Unity object named by MSDK_UNITY_GB_ACCOUNT.
 */
package com.cynorix.msdk.account;

import static com.cynorix.msdk.account.request.MSDKEventConst.CONST_ACCOUNT_BINDING_STEP_API;
import static com.cynorix.msdk.account.request.MSDKEventConst.CONST_ACCOUNT_BINDING_STEP_THIRD;
import static com.cynorix.msdk.account.request.MSDKEventConst.CONST_ACCOUNT_UNBINDING_STEP_API;
import static com.cynorix.msdk.account.request.MSDKEventConst.CONST_ACCOUNT_UNBINDING_STEP_THIRD;
import static com.cynorix.msdk.account.request.MSDKEventConst.CONST_CANCELLATION_STEP_CANCEL;
import static com.cynorix.msdk.account.request.MSDKEventConst.CONST_CANCELLATION_STEP_QUERY;
import static com.cynorix.msdk.account.request.MSDKEventConst.CONST_CANCELLATION_STEP_REQUEST;
import static com.cynorix.msdk.account.request.MSDKEventConst.RESULT_FAILED;
import static com.cynorix.msdk.account.request.MSDKEventConst.RESULT_SUCCESS;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.UnityBridge;
import com.cynorix.msdk.account.bean.MSDKAccount;
import com.cynorix.msdk.account.bean.MSDKAccountLite;
import com.cynorix.msdk.account.bean.MSDKAccountResult;
import com.cynorix.msdk.account.bean.MSDKBindingResult;
import com.cynorix.msdk.account.bean.MSDKCDStatus;
import com.cynorix.msdk.account.bean.MSDKCDStatusResult;
import com.cynorix.msdk.account.bean.MSDKInfoFriendResult;
import com.cynorix.msdk.account.bean.MSDKLoginResult;
import com.cynorix.msdk.account.bean.MSDKNormalCallbackResult;
import com.cynorix.msdk.account.callback.MSDKAccountInfoCallback;
import com.cynorix.msdk.account.callback.MSDKAccountInitCallback;
import com.cynorix.msdk.account.callback.MSDKBindingCallback;
import com.cynorix.msdk.account.callback.MSDKCDStatusCallback;
import com.cynorix.msdk.account.callback.MSDKLoginCallback;
import com.cynorix.msdk.account.callback.MSDKNormalCallback;
import com.cynorix.msdk.account.request.MSDKEventConst;
import com.cynorix.msdk.account.request.MSDKNetworkConst;
import com.cynorix.msdk.account.request.MSDKParamConst;
import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.config.DiscordConfig;
import com.cynorix.msdk.core.config.TikTokConfig;
import com.cynorix.msdk.core.network.Callback;
import com.cynorix.msdk.core.network.NetworkManager;
import com.cynorix.msdk.core.trace.MSDKTrace;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.CustomLog;
import com.cynorix.msdk.core.xlog.XLogger;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.tiktok.open.sdk.auth.AuthApi;
import com.tiktok.open.sdk.auth.AuthRequest;
import com.tiktok.open.sdk.auth.AuthResponse;
import com.tiktok.open.sdk.auth.utils.PKCEUtils;
import com.tiktok.open.sdk.core.appcheck.TikTokAppCheckUtil;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton whose fields hold the session (account ID and token), the pending third-party purpose
 * and the active listeners. Only getInstance is synchronized, so none of this state is guarded
 * against concurrent calls.
 */
public class MSDKAccountManager {
    /**
     * TikTok scope sent in every AuthRequest; authTikTok also refuses to start when it is empty.
     */
    public static String SCOPE_BASIC = "user.info.basic";
    /**
     * Filled from TikTokConfig by initTT and read by authTikTok, handleAuthResponse and the TikTok
     * server requests. Both stay empty until initTT finds a config, and an empty value makes
     * authTikTok report a parameter error instead of opening TikTok.
     */
    public static String CLIENT_KEY = "";
    public static String REDIRECT_URI = "";
    /**
     * Used both as the SharedPreferences file name and as the key of the PKCE code verifier inside
     * it; the Facebook first-run flag lives in the same file.
     */
    public static String KEY_CODE_VERIFIER = "key_code_verifier";
    public static String FB_FIRST_SETUP = "fb_first_setup";
    public final static String TAG = "MSDKAccountManager";
    /**
     * Unity GameObject that receives every UnitySendMessage from this class. The
     * MSDK_UNITY_METHOD_* names below pick the C# handler: login, binding, account info, friend
     * lists, friend updates, cooling-down status and device login each have their own. Bind and
     * unbind results share the binding handler.
     */
    public static String MSDK_UNITY_GB_ACCOUNT = "MSDKAccountManager";
    public static String MSDK_UNITY_METHOD_TP_LOGIN = "OnCallbackThirdPartyLogin";
    public static String MSDK_UNITY_METHOD_TP_BINDING = "OnCallbackThirdPartyBinding";
    public static String MSDK_UNITY_METHOD_ACCOUNT_INFO = "OnCallbackAccountInfo";
    public static String MSDK_UNITY_METHOD_ACCOUNT_GET_FRIENDS = "OnCallbackGetFriends";
    public static String MSDK_UNITY_METHOD_ACCOUNT_UPDATE_FRIENDS = "OnCallbackUpdateFriends";
    public static String MSDK_UNITY_METHOD_CD_STATUS = "OnCallbackAccountCDStatus";
    public static String MSDK_UNITY_METHOD_LOGIN_WITH_DID = "OnCallbackLoginWithDid";

    /**
     * Values of currentTokenIndex. Each names what the next provider token is for, and
     * FBProfileChanged, handleSignInResult, handleAuthResponse, performIntent and the Facebook
     * cancel and error handlers switch on it. Login uses one shared value for every provider,
     * while bind and unbind have one value per provider. GET_TOKEN_TO_DO_NULL is the starting
     * value.
     */
    private final static int GET_TOKEN_TO_LOGIN = 1;
    private final static int GET_TOKEN_TO_BINDING_GP = 2;
    private final static int GET_TOKEN_TO_UNBINDING_GP = 3;
    private final static int GET_TOKEN_TO_BINDING_FB = 4;
    private final static int GET_TOKEN_TO_UNBINDING_FB = 5;
    private final static int GET_TOKEN_TO_BINDING_TIKTOK = 6;
    private final static int GET_TOKEN_TO_UNBINDING_TIKTOK = 7;
    private final static int GET_TOKEN_TO_BINDING_DISCORD = 8;
    private final static int GET_TOKEN_TO_UNBINDING_DISCORD = 9;
    private final static int GET_TOKEN_TO_FRIEND_FB = 10;
    private final static int GET_TOKEN_TO_LOGIN_FRIENDS = 11;
    private final static int GET_TOKEN_TO_BINDING_FB_FRIEDNS = 12;
    private final static int GET_TOKEN_TO_DO_NULL = 0;
    /**
     * Request code for the Google sign-in activity. onActivityResult compares against it, and
     * results carrying any other request code go to the Facebook CallbackManager.
     */
    private final int RC_SIGN_IN_GP = 0x00010002;
    /**
     * Pending purpose for the next third-party token. It is written just before or just after the
     * provider UI starts and is read when the answer arrives later. A new request overwrites it,
     * so only the most recent flow gets routed. When a validity check fails, the entry points
     * return before touching it, and the old value stays.
     */
    private int currentTokenIndex = GET_TOKEN_TO_DO_NULL;
    /**
     * Set by init and read by initFBToken, authTikTok, handleAuthResponse, authDiscord, checkEvnTT
     * and setActivityLifecycleCallback. initFBToken and authTikTok dereference it without a check,
     * so init must run before initFB or any TikTok flow.
     */
    private Activity mCurrentActivity = null;
    /**
     * Created once by initFBRegister. While it is null, onActivityResult drops every result that
     * is not a Google sign-in.
     */
    private CallbackManager mFBCallbackManager;
    /**
     * These listener fields are replaced only by a non-null argument (see the set* helpers).
     * Passing null to an entry point therefore keeps reporting to the previous listener.
     */
    private MSDKLoginCallback mMSDKLoginCallback;
    private MSDKAccountInfoCallback mMSDKAccountInfoCallback;
    private MSDKBindingCallback mMSDKBindingCallback;
    private MSDKCDStatusCallback mMSDKCDStatusCallback;
    private GoogleSignInClient mGoogleSignInClient;
    private AuthApi authApi;
    /**
     * Caches for values read from AppConfigManager. 0 or an empty string means "not loaded yet",
     * so the getters retry the lookup on every call until they find a non-zero or non-empty value.
     */
    private int currentAppID = 0;
    private String currentAccountID = "";
    private String currentAccountToken = "";
    private String currentEncryptKey = "";
    private String currentSignatureKey = "";
    private String currentAppName = "";
    private int currentRegionID = 0;
    private int currentStoreID = 0;
    private static MSDKAccountManager instance;
    /**
     * Set by the init* methods once the provider SDK is found. checkValidGP relies on isInitGP
     * alone, while checkValidFB and checkValidTT also accept the SDK merely being present.
     */
    private boolean isInitGP = false;
    private boolean isInitFB = false;
    private boolean isInitTT = false;
    /**
     * Last auth URI read from DiscordConfig by authDiscord; a state parameter is appended to it
     * for each attempt.
     */
    public static String DISCORD_AUTH_URL = "";
    /**
     * True from the launch of the Discord browser flow until its redirect, a timeout, or the start
     * of another bind or unbind. The resume hook checks for a timeout only while it is set.
     */
    public boolean isDiscordAuthing = false;
    /**
     * Shared generator for Discord state values. SecureRandom makes the state hard to predict, so
     * only a redirect carrying the value issued for this attempt is accepted.
     */
    private static final SecureRandom DISCORD_STATE_RANDOM = new SecureRandom();
    /**
     * State expected back from the Discord redirect. It starts random and is replaced after each
     * matched callback or timeout, so a repeated redirect that carries an older state no longer
     * matches.
     */
    public long lastDiscordTimeState = nextDiscordState();
    /**
     * Start time of the current Discord attempt in epoch milliseconds, set by authDiscord. Before
     * the first attempt it holds the class-load time.
     */
    public static long DISCORD_TIMER = System.currentTimeMillis();

    /**
     * Clears the sign bit so the state is never negative and its decimal form has no minus sign.
     * Example: nextLong() = -5 is 0xFFFFFFFFFFFFFFFB; masking with Long.MAX_VALUE gives
     * 0x7FFFFFFFFFFFFFFB = 9223372036854775803.
     */
    private static long nextDiscordState() {
        return DISCORD_STATE_RANDOM.nextLong() & Long.MAX_VALUE;
    }

    /**
     * Lazily creates the single instance; synchronized so that two first calls cannot build two
     * managers.
     */
    public static synchronized MSDKAccountManager getInstance() {
        if (null == instance) {
            instance = new MSDKAccountManager();
        }
        return instance;
    }

    /**
     * The order matters. The Activity is stored first because later steps read it, and the network
     * layer gets its keys before the domain is set and the device-login request is sent. That
     * request runs asynchronously: the listener hears the server outcome, while the module-ready
     * report and the lifecycle hook follow at once without waiting for it.
     */
    public void init(Activity activity, String did, MSDKAccountInitCallback listener) {
        MSDKTrace.getInstance().startTrace("MSDKInitAccount");
        mCurrentActivity = activity;
        initNetworkManager();
        initAppDomain();
        // initAccount reports through this adapter, so the "MSDKInitAccount" trace started above
        // is closed with the real outcome in both branches.
        initAccount(did, new MSDKNormalCallback() {
            @Override
            public void successCallback(String data) {
                if (null != listener) {
                    listener.initCallbackSuccess();
                }
                MSDKTrace.getInstance().endTrace("MSDKInitAccount", true);
            }

            @Override
            public void failedCallback(int resultCode, String message) {
                if (null != listener) {
                    listener.initCallbackFailed(resultCode, message);
                }
                MSDKTrace.getInstance().endTrace("MSDKInitAccount", false);
            }
        });
        // Runs right after the request is queued, so it records that initialization was issued,
        // not that the server answered.
        XLogger.d("init_account", "success");
        MSDKManager.getInstance().postModuleInitResult("MSDK_MOUDLE_ACCOUNT", true);
        // Registers the resume hook that enforces the Discord auth timeout.
        setActivityLifecycleCallback();
    }

    /**
     * When the Google Sign-In classes are absent it only logs and leaves isInitGP false, so
     * checkValidGP rejects every later Google flow.
     */
    public void initGoogle(Activity activity, String googleClientId) {
        if(!checkEvnGP()) {
            BaseUtil.MSDKLogD(TAG,"init google play login failed!");
            XLogger.d("init_googleplay", "failed by checkEvnGP");
            return;
        }
        isInitGP = true;
        // requestIdToken makes GoogleSignInAccount.getIdToken() available after sign-in. The
        // switch, bind and unbind requests send that token as identity_token, together with
        // getId() as google_account_id. requestEmail adds the email scope.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(googleClientId).requestEmail().build();
        mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
        XLogger.d("init_googleplay", "start init");
    }

    /**
     * Requires the Facebook SDK classes. initFBToken signs out once per install, and logOutFB
     * registers the LoginManager callback that receives later Facebook login results.
     */
    public void initFB(Activity activity) {
        if(!checkEvnFB()) {
            BaseUtil.MSDKLogD(TAG,"init facebook login failed!");
            XLogger.d("init_facebook", "failed by checkEvnFB");
            return;
        }
        initFBToken();
        logOutFB();
        isInitFB = true;
    }

    /**
     * Enables TikTok only when three things hold: the SDK classes exist, the TikTok app is
     * installed (checkEvnTT), and the config provides both a client key and a redirect URI.
     */
    public void initTT(Activity activity){
        if(!checkEvnTT()) {
            BaseUtil.MSDKLogD(TAG,"init tiktok login failed!");
            XLogger.d("init_tiktok", "failed by checkEvnTT");
            isInitTT = false;
            return;
        }
        // A missing config leaves CLIENT_KEY and REDIRECT_URI unchanged, so the emptiness check
        // below decides on whatever values they held before.
        TikTokConfig tikTokConfig = AppConfigManager.getTikTokConfig();
        if(null != tikTokConfig) {
            CLIENT_KEY = tikTokConfig.clientKey;
            REDIRECT_URI = tikTokConfig.redirectUri;
        }
        // SDK present but no TikTok config in AppConfig
        if(TextUtils.isEmpty(CLIENT_KEY) || TextUtils.isEmpty(REDIRECT_URI)) {
            isInitTT = false;
            BaseUtil.MSDKLogE(TAG,"init TikTok Param Failed: CLIENT_KEY="+CLIENT_KEY + " REDIRECT_URI="+REDIRECT_URI);
            return;
        }
        BaseUtil.MSDKLogD(TAG,"init TikTok Param Success: CLIENT_KEY="+CLIENT_KEY + " REDIRECT_URI="+REDIRECT_URI);
        isInitTT = true;
    }

    /**
     * Called once a Facebook login has produced a token and a profile. It reads the token and user
     * ID from AccessToken rather than from the profile argument, then posts the server request for
     * the pending purpose. Indices that belong to other providers reach the default case and do
     * nothing.
     */
    private void FBProfileChanged(Profile profile){
        String userToken = AccessToken.getCurrentAccessToken().getToken();
        String userID = AccessToken.getCurrentAccessToken().getUserId();
        BaseUtil.MSDKLogD(TAG, "FB userID:" + userID);
        switch (currentTokenIndex) {
            case GET_TOKEN_TO_LOGIN:
                switchLoginWithThirdParty("FB", userToken, userID);
                break;
            case GET_TOKEN_TO_BINDING_FB:
                // In bind flows the third-party step is tracked as succeeded before the server
                // bind starts. The server outcome is tracked later by bindingThirdPartySuccess or
                // bindingThirdPartyFailed.
                MSDKEventConst.trackEventAccountBind(MSDKParamConst.getThirdPartyInt("FB"), CONST_ACCOUNT_BINDING_STEP_THIRD, RESULT_SUCCESS, "");
                bindingThirdParty("FB", userToken, userID);
                break;
            case GET_TOKEN_TO_UNBINDING_FB:
                MSDKEventConst.trackEventAccountUnBind(MSDKParamConst.getThirdPartyInt("FB"), CONST_ACCOUNT_UNBINDING_STEP_THIRD, RESULT_SUCCESS, "");
                unBindingThirdParty("FB", userToken, userID);
                break;
            case GET_TOKEN_TO_FRIEND_FB:
                requestUpdateFriendThirdParty("FB", userToken, userID);
                break;
            case GET_TOKEN_TO_LOGIN_FRIENDS:
                switchLoginWithThirdPartyFriends("FB", userToken, userID);
                break;
            case GET_TOKEN_TO_BINDING_FB_FRIEDNS:
                MSDKEventConst.trackEventAccountBind(MSDKParamConst.getThirdPartyInt("FB"), CONST_ACCOUNT_BINDING_STEP_THIRD, RESULT_SUCCESS, "");
                bindingThirdPartyFriends("FB", userToken, userID);
                break;
            default:
                break;
        }
    }

    /**
     * Starts the provider UI for an account switch. If the provider is unusable, failure -1 goes
     * at once to the listener and to Unity, and the method returns without touching
     * currentTokenIndex. An unrecognised type starts nothing but still sets the index to
     * GET_TOKEN_TO_LOGIN.
     */
    public void loginWithThirdParty(Activity activity, String thirdPartyType, MSDKLoginCallback listener) {
        // Only makes sure the Facebook callback is registered before any flow can produce a
        // Facebook result.
        this.logOutFB();
        setLoginResultListener(listener);
        // Provider names are compared case-sensitively, so "gp" matches no branch and only the
        // final assignment runs.
        if ("GP".equals(thirdPartyType)) {
            if(!checkValidGP()) {
                if (null != listener) {
                    listener.loginFailed(thirdPartyType, -1, "not support login for google play!");
                }
                MSDKLoginResult result = new MSDKLoginResult();
                result.resultCode = -1;
                result.resultMessage = "not support login for google play!";
                result.thirdParty = thirdPartyType;
                String str = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_LOGIN, str);
                return;
            }
            // Google sign-in returns later through onActivityResult with RC_SIGN_IN_GP. By then
            // the assignment at the end of this method has set GET_TOKEN_TO_LOGIN.
            accessToGoogle(activity);
        } else if ("FB".equals(thirdPartyType)) {
            if(!checkValidFB()) {
                if (null != listener) {
                    listener.loginFailed(thirdPartyType, -1, "not support login for facebook!");
                }
                MSDKLoginResult result = new MSDKLoginResult();
                result.resultCode = -1;
                result.resultMessage = "not support login for facebook!";
                result.thirdParty = thirdPartyType;
                String str = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_LOGIN, str);
                return;
            }
            accessToFB(activity);
        } else if ("TIKTOK".equals(thirdPartyType)) {
            if(!checkValidTT()) {
                if (null != listener) {
                    listener.loginFailed(thirdPartyType, -1, "not support login for tiktok!");
                }
                MSDKLoginResult result = new MSDKLoginResult();
                result.resultCode = -1;
                result.resultMessage = "not support login for tiktok!";
                result.thirdParty = thirdPartyType;
                String str = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_LOGIN, str);
                return;
            }
            // Set before authTikTok, which can fail synchronously; the assignment after the chain
            // then writes the same value again.
            currentTokenIndex = GET_TOKEN_TO_LOGIN;
            authTikTok();
        }
        // For GP and FB this runs after the sign-in has started. Their results come through later
        // callbacks, which then see GET_TOKEN_TO_LOGIN.
        currentTokenIndex = GET_TOKEN_TO_LOGIN;
    }

    /**
     * Only Facebook has a friends-aware login. It also asks for user_friends and routes the token
     * to switchLoginWithThirdPartyFriends, which sends is_update_friends = 2. Every other type
     * behaves exactly like loginWithThirdParty.
     */
    public void loginWithThirdPartyFriends(Activity activity, String thirdPartyType, MSDKLoginCallback listener) {
        if ("FB".equals(thirdPartyType)) {
            this.logOutFB();
            setLoginResultListener(listener);
            if(!checkValidFB()) {
                if (null != listener) {
                    listener.loginFailed(thirdPartyType, -1, "not support login for facebook!");
                }
                MSDKLoginResult result = new MSDKLoginResult();
                result.resultCode = -1;
                result.resultMessage = "not support login for facebook!";
                result.thirdParty = thirdPartyType;
                String str = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_LOGIN, str);
                return;
            }
            accessToFBFriends(activity);
            currentTokenIndex = GET_TOKEN_TO_LOGIN_FRIENDS;
        } else {
            loginWithThirdParty(activity, thirdPartyType, listener);
        }
    }

    /**
     * Only FB and GP tokens come through here. TikTok logins go from handleAuthResponse straight
     * to switchLoginWithTikTok, because they carry an auth code instead of a user token.
     */
    private void switchLoginWithThirdParty(String thirdParty, String userToken, String userID) {
        if ("FB".equals(thirdParty)) {
            switchLoginWithFB(userToken, userID, false);
        } else if ("GP".equals(thirdParty)) {
            switchLoginWithGP(userToken, userID);
        }
    }

    /**
     * Google has no friends variant, so GP goes to the same switch request as a plain login.
     */
    private void switchLoginWithThirdPartyFriends(String thirdParty, String userToken, String userID) {
        if ("FB".equals(thirdParty)) {
            switchLoginWithFB(userToken, userID, true);
        } else if ("GP".equals(thirdParty)) {
            switchLoginWithGP(userToken, userID);
        }
    }

    /**
     * Asks the server to switch from the current account (from_account_id) to the account linked
     * to this Facebook user. The params carry the app, device, region and store IDs, the Facebook
     * user ID as open_id, and the access token for the server to verify.
     */
    private void switchLoginWithFB(String userToken, String userID, boolean isUpdateFriend) {
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", this.getAppID());
        params.put("did", this.getDID());
        params.put("from_account_id", this.getAccountID());
        params.put("open_id", userID);
        params.put("region_id", this.getRegionID());
        params.put("store_id", this.getStoreID());
        params.put("token", userToken);
        // The server flag is 2 when friends should be refreshed during the switch and 1 otherwise;
        // the friends login passes true and so sends 2.
        params.put("is_update_friends", isUpdateFriend ? 2 : 1);
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN,
        "/account/v2/switch-to/facebook", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
                // The stored ID and token are replaced only when the reply parses and carries a
                // non-empty account ID. Otherwise the previous session stays, yet success is still
                // reported, possibly with a null account.
                MSDKAccountLite account = MSDKAccountLite.convertToObject(data);
                if (account != null) {
                    if (!TextUtils.isEmpty(account.accountID)) {
                        setAccountID(account.accountID);
                        setAccountToken(account.accountToken);
                    }
                }
                loginSuccess("FB", account);
                // logOutFB only registers the Facebook callback when it is missing; it does not
                // end the Facebook session.
                logOutFB();
                MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_FB, RESULT_SUCCESS, "");
            }
            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                loginFailed("FB", code, msg);
                logOutFB();
                MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_FB, RESULT_FAILED, msg + "," + code);
            }
        });
    }

    /**
     * Same switch as for Facebook, but keyed by the Google account ID and the Google ID token
     * obtained in handleSignInResult. There is no friends flag.
     */
    private void switchLoginWithGP(String userToken, String userID) {
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", this.getAppID());
        params.put("did", this.getDID());
        params.put("from_account_id", this.getAccountID());
        params.put("google_account_id", userID);
        params.put("identity_token", userToken);
        params.put("region_id", this.getRegionID());
        params.put("store_id", this.getStoreID());
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN,
        "/account/v2/switch-to/google", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
                MSDKAccountLite account = MSDKAccountLite.convertToObject(data);
                if (account != null) {
                    if (!TextUtils.isEmpty(account.accountID)) {
                        setAccountID(account.accountID);
                        setAccountToken(account.accountToken);
                    }
                }
                loginSuccess("GP", account);
                MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_GP, RESULT_SUCCESS, "");
            }
            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                loginFailed("GP", code, msg);
                MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_GP, RESULT_FAILED, msg + "," + code);
            }
        });
    }

    /**
     * TikTok returns an authorization code, not a token. The server receives the code, the PKCE
     * code verifier generated by authTikTok, and the client key and redirect URI used for the
     * request, so it can redeem the code itself.
     */
    private void switchLoginWithTikTok(String authCode, String codeVerifier, String clientKey, String redirectUri) {
        BaseUtil.MSDKLogD(TAG,"switchLoginWithTikTok: clientKey="+clientKey+" redirectUri="+redirectUri);
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", this.getAppID());
        params.put("did", this.getDID());
        params.put("from_account_id", this.getAccountID());
        params.put("auth_code", authCode);
        params.put("code_verifier", codeVerifier);
        params.put("client_key", clientKey);
        params.put("redirect_uri", redirectUri);
        params.put("region_id", this.getRegionID());
        params.put("store_id", this.getStoreID());
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN,
        "/account/v2/switch-to/tiktok", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
                MSDKAccountLite account = MSDKAccountLite.convertToObject(data);
                if (account != null) {
                    if (!TextUtils.isEmpty(account.accountID)) {
                        setAccountID(account.accountID);
                        setAccountToken(account.accountToken);
                    }
                }
                loginSuccess("TIKTOK", account);
                MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_TIKTOK, RESULT_SUCCESS, "");
            }
            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                loginFailed("TIKTOK", code, msg);
                MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_TIKTOK, RESULT_FAILED, msg + "," + code);
            }
        });
    }

    /**
     * Resets the pending purpose so that no later provider result is routed.
     */
    private void clearTokenIndex() {
        currentTokenIndex = GET_TOKEN_TO_DO_NULL;
    }

    /**
     * Uses the client built by initGoogle. Callers first pass checkValidGP, which is true only
     * after initGoogle has cleared the SDK check and gone on to build this client. The result
     * comes back through onActivityResult.
     */
    private void accessToGoogle(Activity activity) {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, RC_SIGN_IN_GP);
    }

    /**
     * If a cached token exists, the app's permissions are first revoked with a DELETE on
     * /me/permissions, then the SDK logs out and starts a fresh login, so the user signs in again
     * instead of reusing the cached grant. The re-login runs in onCompleted whatever the Graph
     * response was. The login result reaches the LoginManager callback registered by
     * initFBRegister.
     */
    private void accessToFB(Activity activity) {
        if (AccessToken.getCurrentAccessToken() != null) {
            new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse graphResponse) {
                    BaseUtil.MSDKLogD(TAG, "deleteFBAccessToken response" + graphResponse.toString());
                    LoginManager.getInstance().logOut();
                    LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
                }
            }).executeAsync();
        } else {
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
        }
    }

    /**
     * Same as accessToFB but also requests user_friends, which the friends login, friends bind and
     * friends update need.
     */
    private void accessToFBFriends(Activity activity) {
        if (AccessToken.getCurrentAccessToken() != null) {
            new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse graphResponse) {
                    BaseUtil.MSDKLogD(TAG, "deleteFBAccessToken response" + graphResponse.toString());
                    LoginManager.getInstance().logOut();
                    LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email", "user_friends"));
                }
            }).executeAsync();
        } else {
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email", "user_friends"));
        }
    }

    /**
     * Logs out of FB when the current token lacks the user_friends permission.
     */
    private void clearFBAccessToken() {
        BaseUtil.MSDKLogD(TAG,"clearFBAccessToken");
        // Any exception, including the case of no current token, is swallowed, so this never
        // throws. The logout happens only when a token exists and lacks user_friends.
        try {
            if(!AccessToken.getCurrentAccessToken().getPermissions().contains("user_friends")) {
                LoginManager.getInstance().logOut();
                BaseUtil.MSDKLogD(TAG,"clearFBAccessToken success");
            }
        } catch (Exception e) {}
    }

    /**
     * Logs out unconditionally. It runs after an unbind request and when the friends update fails
     * with either of two server codes.
     */
    private void clearFBAccessTokenNoReason() {
        LoginManager.getInstance().logOut();
        BaseUtil.MSDKLogD(TAG, "clearFBAccessToken clearFBAccessTokenNoReason success");
    }

    /**
     * The flag defaults to true when absent. On the first run after install, or after app data is
     * cleared, any Facebook session the SDK kept is logged out and false is stored; later runs
     * skip this.
     */
    private void initFBToken(){
        SharedPreferences sf = mCurrentActivity.getSharedPreferences(KEY_CODE_VERIFIER,Context.MODE_PRIVATE);
        Boolean isFirstSetup = sf.getBoolean(FB_FIRST_SETUP,true);
        if(isFirstSetup){
            LoginManager.getInstance().logOut();
            SharedPreferences.Editor editor = sf.edit();
            editor.putBoolean(FB_FIRST_SETUP, false);
            editor.apply();
        }
    }

    /**
     * A null argument is ignored, so an earlier listener stays in effect; the three setters below
     * follow the same rule.
     */
    private void setLoginResultListener(MSDKLoginCallback listener) {
        if (null != listener) {
            mMSDKLoginCallback = listener;
        }
    }

    private void setMSDKBindingCallback(MSDKBindingCallback listener) {
        if (null != listener) {
            mMSDKBindingCallback = listener;
        }
    }

    private void setMSDKCDStatusCallback(MSDKCDStatusCallback listener) {
        if (null != listener) {
            mMSDKCDStatusCallback = listener;
        }
    }

    private void setMSDKAccountInfoCallback(MSDKAccountInfoCallback listener) {
        if (null != listener) {
            mMSDKAccountInfoCallback = listener;
        }
    }

    /**
     * The host Activity must forward its results here. RC_SIGN_IN_GP results are parsed as Google
     * sign-in; everything else goes to the Facebook CallbackManager once initFBRegister has
     * created it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN_GP) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        } else if (this.mFBCallbackManager != null) {
            mFBCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * getResult throws ApiException when sign-in failed or was cancelled. On success, the branch
     * for the pending purpose first signs out of the Google client, so the next sign-in starts
     * without a cached account. It then sends the ID token and account ID to the server.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            BaseUtil.MSDKLogD(TAG, "Google LoginSuccess gp_account_id:" + account.getId());
            XLogger.d("init_googleplay", "success");
            switch (currentTokenIndex) {
                case GET_TOKEN_TO_LOGIN:
                    logOutGP();
                    switchLoginWithThirdParty("GP", account.getIdToken(), account.getId());
                    break;
                case GET_TOKEN_TO_BINDING_GP:
                    logOutGP();
                    MSDKEventConst.trackEventAccountBind(MSDKParamConst.getThirdPartyInt("GP"), CONST_ACCOUNT_BINDING_STEP_THIRD, RESULT_SUCCESS, "");
                    bindingThirdParty("GP", account.getIdToken(), account.getId());
                    break;
                case GET_TOKEN_TO_UNBINDING_GP:
                    logOutGP();
                    MSDKEventConst.trackEventAccountUnBind(MSDKParamConst.getThirdPartyInt("GP"), CONST_ACCOUNT_UNBINDING_STEP_THIRD, RESULT_SUCCESS, "");
                    unBindingThirdParty("GP", account.getIdToken(), account.getId());
                    break;
                // Google has no friends login, so this index gets a plain account switch.
                case GET_TOKEN_TO_LOGIN_FRIENDS:
                    logOutGP();
                    switchLoginWithThirdParty("GP", account.getIdToken(), account.getId());
                default:
                    break;
            }
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            int code = e.getStatusCode();
            // -1 is the generic failure code; only the cancellation status becomes -2.
            int errorCode = -1;
            BaseUtil.MSDKLogD(TAG, "ApiException errorCode=" + code);
            // 12501: sign-in cancelled
            if (code == 12501) {
                errorCode = -2;
            }
            // This login failure is reported for every Google error, whatever the pending purpose.
            // Bind and unbind flows then also get their own failure below, so Unity receives both
            // a login message and a binding message.
            loginFailed("GP", errorCode, "GP Access Failed");
            //解绑登录都会走这里。
            if (currentTokenIndex == GET_TOKEN_TO_UNBINDING_GP) {
                unBindingThirdPartyFailed("GP", CONST_ACCOUNT_UNBINDING_STEP_THIRD, errorCode, e.toString());
            } else if (currentTokenIndex == GET_TOKEN_TO_BINDING_GP) {
                bindingThirdPartyFailed("GP", CONST_ACCOUNT_BINDING_STEP_THIRD, errorCode, e.toString());
            } else if (currentTokenIndex == GET_TOKEN_TO_LOGIN) {
                MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_GP, RESULT_FAILED, e.toString());
            }
        }
    }

    /**
     * The Java listener gets the account exactly as parsed, possibly null. Unity gets a result
     * with resultCode 0 and fields copied from it, empty when the server sent no account.
     */
    private void loginSuccess(String thirdPartyType, MSDKAccountLite account) {
        if (null != mMSDKLoginCallback) {
            mMSDKLoginCallback.loginSuccess(thirdPartyType, account);
        }
        if (account == null) {
            account = new MSDKAccountLite(); // the server sent no account: Unity gets empty fields
        }
        MSDKLoginResult result = new MSDKLoginResult();
        result.resultCode = 0;
        result.resultMessage = "success";
        result.accoundID = account.accountID;
        result.accountToken = account.accountToken;
        result.thirdParty = thirdPartyType;
        result.accountInfoApple = account.accountInfoApple;
        result.accountInfoFB = account.accountInfoFB;
        result.accountInfoGP = account.accountInfoGP;
        result.accountInfoTiktok = account.accountInfoTiktok;
        result.accountInfoDiscord = account.accountInfoDiscord;
        result.accountAppID = account.accountAppID;
        result.accountRegionID = account.accountRegionID;
        result.accountStoreID = account.accountStoreID;
        result.accountCreateTime = account.accountCreateTime;
        result.accountCDState = account.accountCDState;
        result.accountTPInfos = account.accountTPInfos;
        result.accountCRTimes = account.accountCRTimes;
        result.accountCDLeft = account.accountCDLeft;
        result.accountRefundTotalPrice = account.accountRefundTotalPrice;
        result.accountRefundTotalNum = account.accountRefundTotalNum;
        String str = result.toJson();
        UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_LOGIN, str);
    }

    /**
     * Reports on the login channel only. The code and message come from the caller, for example -2
     * when the provider UI was cancelled.
     */
    private void loginFailed(String thirdPartyType, int errorCode, String message) {
        BaseUtil.MSDKLogE(TAG, "Auth Failed:" + thirdPartyType);
        if (null != mMSDKLoginCallback) {
            mMSDKLoginCallback.loginFailed(thirdPartyType, errorCode, message);
        }
        MSDKLoginResult result = new MSDKLoginResult();
        result.resultCode = errorCode;
        result.resultMessage = message;
        result.thirdParty = thirdPartyType;
        String str = result.toJson();
        UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_LOGIN, str);
    }

    /**
     * Starts the provider UI to attach that provider to the current account. Clearing
     * isDiscordAuthing first stops the resume hook from reporting a timeout for an older Discord
     * attempt. Unlike login, the index is set before the provider UI starts, and only GP, FB,
     * TIKTOK and DISCORD do anything.
     */
    public void bindingThirdParty(Activity activity, String thirdPartyType, MSDKBindingCallback listener) {
        this.logOutFB();
        BaseUtil.MSDKLogD(TAG, "bindingThirdParty " + thirdPartyType);
        setMSDKBindingCallback(listener);
        isDiscordAuthing = false;
        if ("GP".equals(thirdPartyType)) {
            if(!checkValidGP()) {
                if (null != listener) {
                    listener.bindingFailed(thirdPartyType, -1, "not support");
                }
                MSDKBindingResult result = new MSDKBindingResult();
                result.resultCode = -1;
                result.resultMessage = "not support";
                result.isBinding = true;
                result.thirdParty = thirdPartyType;
                String str = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_BINDING, str);
                return;
            }
            currentTokenIndex = GET_TOKEN_TO_BINDING_GP;
            accessToGoogle(activity);
        } else if ("FB".equals(thirdPartyType)) {
            if(!checkValidFB()) {
                if (null != listener) {
                    listener.bindingFailed(thirdPartyType, -1, "not support");
                }
                MSDKBindingResult result = new MSDKBindingResult();
                result.resultCode = -1;
                result.resultMessage = "not support";
                result.isBinding = true;
                result.thirdParty = thirdPartyType;
                String str = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_BINDING, str);
                return;
            }
            currentTokenIndex = GET_TOKEN_TO_BINDING_FB;
            accessToFB(activity);
        } else if ("TIKTOK".equals(thirdPartyType)) {
            if(!checkValidTT()) {
                if (null != listener) {
                    listener.bindingFailed(thirdPartyType, -1, "not support");
                }
                MSDKBindingResult result = new MSDKBindingResult();
                result.resultCode = -1;
                result.resultMessage = "not support";
                result.isBinding = true;
                result.thirdParty = thirdPartyType;
                String str = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_BINDING, str);
                return;
            }
            currentTokenIndex = GET_TOKEN_TO_BINDING_TIKTOK;
            // TikTok answers through performIntent, which hands the redirect intent to
            // handleAuthResponse.
            authTikTok();
        } else if ("DISCORD".equals(thirdPartyType))  {
            if(!checkValidDiscord()) {
                if (null != listener) {
                    listener.bindingFailed(thirdPartyType, -1, "not support");
                }
                MSDKBindingResult result = new MSDKBindingResult();
                result.resultCode = -1;
                result.resultMessage = "not support";
                result.isBinding = true;
                result.thirdParty = thirdPartyType;
                String str = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_BINDING, str);
                return;
            }
            currentTokenIndex = GET_TOKEN_TO_BINDING_DISCORD;
            // Discord answers through performIntent with the "discordoauth" host, or ends with a
            // timeout from the resume hook.
            authDiscord();
        }
    }

    /**
     * Facebook bind that also requests user_friends and sets GET_TOKEN_TO_BINDING_FB_FRIEDNS, so
     * FBProfileChanged binds with is_update_friends = 2. Any other type is handled as an ordinary
     * bindingThirdParty call.
     */
    public void bindingThirdPartyFriends(Activity activity, String thirdPartyType, MSDKBindingCallback listener) {
        if ("FB".equals(thirdPartyType)) {
            this.logOutFB();
            BaseUtil.MSDKLogD(TAG, "bindingThirdParty " + thirdPartyType);
            setMSDKBindingCallback(listener);
            isDiscordAuthing = false;
            if(!checkValidFB()) {
                if (null != listener) {
                    listener.bindingFailed(thirdPartyType, -1, "not support");
                }
                MSDKBindingResult result = new MSDKBindingResult();
                result.resultCode = -1;
                result.resultMessage = "not support";
                result.isBinding = true;
                result.thirdParty = thirdPartyType;
                String str = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_BINDING, str);
                return;
            }
            currentTokenIndex = GET_TOKEN_TO_BINDING_FB_FRIEDNS;
            accessToFBFriends(activity);
        } else {
            bindingThirdParty(activity, thirdPartyType, listener);
        }
    }

    /**
     * Mirrors bindingThirdParty: the same validity checks, then the unbind index for the provider.
     * Failures carry isBinding = false, so Unity, which uses one handler for both, can tell them
     * apart.
     */
    public void unBindingThirdParty(Activity activity, String thirdPartyType, MSDKBindingCallback listener) {
        this.logOutFB();
        BaseUtil.MSDKLogD(TAG, "unBindingThirdParty" + thirdPartyType);
        setMSDKBindingCallback(listener);
        isDiscordAuthing = false;
        if ("GP".equals(thirdPartyType)) {
            if(!checkValidGP()) {
                if (null != listener) {
                    listener.unBindingFailed(thirdPartyType, -1, "not support");
                }
                MSDKBindingResult result = new MSDKBindingResult();
                result.resultCode = -1;
                result.resultMessage = "not support";
                result.isBinding = false;
                result.thirdParty = thirdPartyType;
                String str = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_BINDING, str);
                return;
            }
            currentTokenIndex = GET_TOKEN_TO_UNBINDING_GP;
            accessToGoogle(activity);
        } else if ("FB".equals(thirdPartyType)) {
            if(!checkValidFB()) {
                if (null != listener) {
                    listener.unBindingFailed(thirdPartyType, -1, "not support");
                }
                MSDKBindingResult result = new MSDKBindingResult();
                result.resultCode = -1;
                result.resultMessage = "not support";
                result.isBinding = false;
                result.thirdParty = thirdPartyType;
                String str = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_BINDING, str);
                return;
            }
            currentTokenIndex = GET_TOKEN_TO_UNBINDING_FB;
            accessToFB(activity);
        } else if ("TIKTOK".equals(thirdPartyType)) {
            if(!checkValidTT()) {
                if (null != listener) {
                    listener.unBindingFailed(thirdPartyType, -1, "not support");
                }
                MSDKBindingResult result = new MSDKBindingResult();
                result.resultCode = -1;
                result.resultMessage = "not support";
                result.isBinding = false;
                result.thirdParty = thirdPartyType;
                String str = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_BINDING, str);
                return;
            }
            currentTokenIndex = GET_TOKEN_TO_UNBINDING_TIKTOK;
            authTikTok();
        } else if ("DISCORD".equals(thirdPartyType))  {
            if(!checkValidDiscord()) {
                if (null != listener) {
                    listener.unBindingFailed(thirdPartyType, -1, "not support");
                }
                MSDKBindingResult result = new MSDKBindingResult();
                result.resultCode = -1;
                result.resultMessage = "not support";
                result.isBinding = false;
                result.thirdParty = thirdPartyType;
                String str = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_BINDING, str);
                return;
            }
            currentTokenIndex = GET_TOKEN_TO_UNBINDING_DISCORD;
            authDiscord();
        }
    }

    /**
     * Expects a non-null account, because its fields are read without a check. Unity gets the
     * updated per-provider info with isBinding = true, and tracking records that the server step
     * succeeded.
     */
    public void bindingThirdPartySuccess(String thirdPartyType, MSDKAccountLite account) {
        if (null != mMSDKBindingCallback) {
            mMSDKBindingCallback.bindingSuccess(thirdPartyType, account);
        }
        MSDKBindingResult result = new MSDKBindingResult();
        result.resultCode = 0;
        result.resultMessage = "success";
        result.isBinding = true;
        result.thirdParty = thirdPartyType;
        result.accountInfoApple = account.accountInfoApple;
        result.accountInfoFB = account.accountInfoFB;
        result.accountInfoGP = account.accountInfoGP;
        result.accountInfoTiktok = account.accountInfoTiktok;
        result.accountInfoDiscord = account.accountInfoDiscord;
        result.accountTPInfo = account.accountTPInfo;
        String str = result.toJson();
        UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_BINDING, str);
        MSDKEventConst.trackEventAccountBind(MSDKParamConst.getThirdPartyInt(thirdPartyType), CONST_ACCOUNT_BINDING_STEP_API, RESULT_SUCCESS, "");
    }

    /**
     * isBinding = true marks a bind result on the binding channel that unbinds also use. The stage
     * argument tells tracking whether the provider step or the server request failed.
     */
    public void bindingThirdPartyFailed(String thirdPartyType, int stage, int resultCode, String message) {
        if (null != mMSDKBindingCallback) {
            mMSDKBindingCallback.bindingFailed(thirdPartyType, resultCode, message);
        }
        MSDKBindingResult result = new MSDKBindingResult();
        result.resultCode = resultCode;
        result.resultMessage = message;
        result.isBinding = true;
        result.thirdParty = thirdPartyType;
        String str = result.toJson();
        UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_BINDING, str);
        // =1：请求三方授权阶段出现问题；=2：请求MSDK服务器出现问题
        MSDKEventConst.trackEventAccountBind(MSDKParamConst.getThirdPartyInt(thirdPartyType),
                                             stage, RESULT_FAILED, message + "," + resultCode);
    }

    /**
     * An unbind success carries no account data, only the provider type and isBinding = false.
     */
    public void unBindingThirdPartySuccess(String thirdPartyType) {
        if (null != mMSDKBindingCallback) {
            mMSDKBindingCallback.unBindingSuccess(thirdPartyType);
        }
        MSDKBindingResult result = new MSDKBindingResult();
        result.resultCode = 0;
        result.resultMessage = "success";
        result.isBinding = false;
        result.thirdParty = thirdPartyType;
        String str = result.toJson();
        UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_BINDING, str);
        MSDKEventConst.trackEventAccountUnBind(MSDKParamConst.getThirdPartyInt(thirdPartyType), CONST_ACCOUNT_UNBINDING_STEP_API, RESULT_SUCCESS, "");
    }

    /**
     * Same shape as bindingThirdPartyFailed but for unbinds: isBinding = false and the unbind
     * tracking event.
     */
    public void unBindingThirdPartyFailed(String thirdPartyType, int stage, int resultCode, String message) {
        if (null != mMSDKBindingCallback) {
            mMSDKBindingCallback.unBindingFailed(thirdPartyType, resultCode, message);
        }
        MSDKBindingResult result = new MSDKBindingResult();
        result.resultCode = resultCode;
        result.resultMessage = message;
        result.isBinding = false;
        result.thirdParty = thirdPartyType;
        String str = result.toJson();
        UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_BINDING, str);
        MSDKEventConst.trackEventAccountUnBind(MSDKParamConst.getThirdPartyInt(thirdPartyType),
                                               stage, RESULT_FAILED, message + "," + resultCode);
    }

    /**
     * Reads the Facebook friend list the server already holds for the current account. Unlike the
     * update path, no Facebook token is needed. Results go only to the Unity get-friends handler.
     */
    private void requestAccountFriendFB() {
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", this.getAppID());
        params.put("did", this.getDID());
        params.put("account_id", this.getAccountID());
        params.put("region_id", this.getRegionID());
        params.put("store_id", this.getStoreID());
        params.put("third_type_id", MSDKParamConst.THIRD_PARTY_INT_FB);
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN,
        "/account-support/v1/friends/get", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
                BaseUtil.MSDKLogD(TAG, "requestAccountFriendFB success:" + data);
                // The parsed friend data is sent with status fields set on that same object.
                MSDKInfoFriendResult result = MSDKInfoFriendResult.convertToObject(data);
                result.resultCode = 0;
                result.resultMessage = "success";
                result.thirdParty = "FB";
                String str = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_ACCOUNT_GET_FRIENDS, str);
            }
            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                BaseUtil.MSDKLogD(TAG, "requestAccountFriendFB failed:errCode=" + code + " errMsg=" + msg + " traceParent=" + traceParent);
                MSDKInfoFriendResult result = new MSDKInfoFriendResult();
                result.resultCode = code;
                result.resultMessage = msg;
                result.thirdParty = "FB";
                String str = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_ACCOUNT_GET_FRIENDS, str);
            }
        });
    }

    /**
     * Only Facebook friends can be refreshed; other types are logged and dropped.
     */
    private void requestUpdateFriendThirdParty(String thirdPartyType, String userToken, String userID) {
        BaseUtil.MSDKLogD(TAG, "requestUpdateFriendThirdParty:" + thirdPartyType + " userID:" + userID);
        if ("FB".equals(thirdPartyType)) {
            requestUpdateFriendFB(userToken, userID);
        }
    }

    /**
     * Sends a fresh Facebook token and user ID so the server can fetch and store the friend list
     * again. Results go only to the Unity update-friends handler; there is no Java callback.
     */
    private void requestUpdateFriendFB(String accessToken, String openID) {
        BaseUtil.MSDKLogD(TAG, "requestUpdateFriendFB:");
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", this.getAppID());
        params.put("did", this.getDID());
        params.put("account_id", this.getAccountID());
        params.put("open_id", openID);
        params.put("region_id", this.getRegionID());
        params.put("store_id", this.getStoreID());
        params.put("access_token", accessToken);
        params.put("third_type_id", MSDKParamConst.THIRD_PARTY_INT_FB);
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN,
        "/account-support/v1/friends/update", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
                BaseUtil.MSDKLogD(TAG, "requestUpdateFriendFB success:" + data);
                MSDKInfoFriendResult result = MSDKInfoFriendResult.convertToObject(data);
                result.resultCode = 0;
                result.resultMessage = "success";
                result.thirdParty = "FB";
                String str = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_ACCOUNT_UPDATE_FRIENDS, str);
            }
            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                BaseUtil.MSDKLogD(TAG, "requestUpdateFriendFB failed:errCode=" + code + " errMsg=" + msg + " traceParent=" + traceParent);
                MSDKInfoFriendResult result = new MSDKInfoFriendResult();
                result.resultCode = code;
                result.resultMessage = msg;
                result.thirdParty = "FB";
                String str = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_ACCOUNT_UPDATE_FRIENDS, str);

                // these server errors drop the cached FB login
                if (code == 6001003 || code == 6000500) {
                    // Dropping the token means the next updateAccountFriends finds no cached
                    // Facebook token and goes through the interactive friends login.
                    MSDKAccountManager.this.clearFBAccessTokenNoReason();
                }
            }
        });
    }

    /**
     * Reports a friends-update failure that happened before any server request, namely a cancelled
     * or failed Facebook login. Only FB produces a message.
     */
    private void requestUpdateFriendThirdPartyFailed(String thirdPartyType, int errCode, String msg) {
        BaseUtil.MSDKLogD(TAG, "requestUpdateFriendThirdPartyFailed:" + thirdPartyType + "code:" + errCode + " msg:" + msg);
        if ("FB".equals(thirdPartyType)) {
            BaseUtil.MSDKLogD(TAG, "requestUpdateFriendThirdParty:" + thirdPartyType);
            MSDKInfoFriendResult result = new MSDKInfoFriendResult();
            result.resultCode = errCode;
            result.resultMessage = msg;
            result.thirdParty = thirdPartyType;
            String str = result.toJson();
            UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_ACCOUNT_UPDATE_FRIENDS, str);
        }
    }

    /**
     * Only "FB" triggers a request; other types are ignored and get no callback.
     */
    public void getAccountFriends(String thirdPartyType) {
        BaseUtil.MSDKLogD(TAG, "getAccountFriends:" + thirdPartyType);
        if ("FB".equals(thirdPartyType)) {
            requestAccountFriendFB();
        }
    }

    /**
     * Sets the friends purpose before choosing a path. A valid cached token that already has
     * user_friends goes straight to the server. A missing, expired or friend-less token triggers
     * the interactive friends login, and FBProfileChanged routes its result back to the update
     * request.
     */
    public void updateAccountFriends(Activity activity, String thirdPartyType) {
        BaseUtil.MSDKLogD(TAG, "updateFriendThirdParty: thirdParty=" + thirdPartyType);
        if ("FB".equals(thirdPartyType)) {
            if(!checkValidFB()) {
                MSDKInfoFriendResult result = new MSDKInfoFriendResult();
                result.resultCode = -1;
                result.resultMessage = "not support";
                result.thirdParty = thirdPartyType;
                String str = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_ACCOUNT_UPDATE_FRIENDS, str);
                return;
            }
            currentTokenIndex = GET_TOKEN_TO_FRIEND_FB;
            if (AccessToken.getCurrentAccessToken() == null
                    || AccessToken.getCurrentAccessToken().isExpired()
                    || !AccessToken.getCurrentAccessToken().getPermissions().contains("user_friends")) {
                BaseUtil.MSDKLogD(TAG, "本地无FB AccessToken缓存");
                accessToFBFriends(activity);
            } else {
                String accessToken = AccessToken.getCurrentAccessToken().getToken();
                String openID = AccessToken.getCurrentAccessToken().getUserId();
                BaseUtil.MSDKLogD(TAG, "本地有FB AccessToken缓存");
                requestUpdateFriendThirdParty("FB", accessToken, openID);
            }
        }
    }

    /**
     * Static, so it does not depend on the manager's state. Returns the token's data access
     * expiration in epoch milliseconds, or 0 when there is no suitable token or no expiration is
     * set.
     */
    public static long getFacebookAccessTokenDateTime(){
        long dataTime = 0;
        // 没有有效的、带user_friends权限的access token时返回0
        if (AccessToken.getCurrentAccessToken() == null
                || AccessToken.getCurrentAccessToken().isExpired()
                || !AccessToken.getCurrentAccessToken().getPermissions().contains("user_friends")) {
        } else {
            // 获取过期日期时间戳
            if (AccessToken.getCurrentAccessToken().getDataAccessExpirationTime() != null) {
                dataTime = AccessToken.getCurrentAccessToken().getDataAccessExpirationTime().getTime();
            }
        }
        return dataTime;
    }

    /**
     * Fetches account details using only the current account ID, which initAccount or a switch
     * must have set. The Java listener gets the parsed MSDKAccount; Unity gets it wrapped in
     * MSDKAccountResult.
     */
    public void requestAccountInfo(MSDKAccountInfoCallback listener) {
        setMSDKAccountInfoCallback(listener);
        Map<String, Object> params = new HashMap<>();
        params.put("account_id", this.getAccountID());
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN,
        "/account/v2/detail", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
                MSDKAccount account = MSDKAccount.convertToObject(data);
                if (null != mMSDKAccountInfoCallback) {
                    mMSDKAccountInfoCallback.accountInfoSuccess(account);
                }
                MSDKAccountResult result = new MSDKAccountResult();
                result.resultCode = 0;
                result.resultMessage = "success";
                result.msdkAccount = account;
                String str = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_ACCOUNT_INFO, str);
                XLogger.d("account_info", "success", traceParent);
            }
            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                if (null != mMSDKAccountInfoCallback) {
                    mMSDKAccountInfoCallback.accountInfoFailed(code, msg);
                }
                MSDKAccountResult result = new MSDKAccountResult();
                result.resultCode = code;
                result.resultMessage = msg;
                String str = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_ACCOUNT_INFO, str);
                XLogger.d("account_info", "failed"+":errCode=" + code +"errMsg="+ msg, traceParent);
            }
        });
    }

    /**
     * Queries the account's cooling-down state. The result carries ACTION_REQUEST_STATUS so Unity
     * can tell it apart from submit and revoke results, which arrive at the same handler.
     */
    public void requestAccountCDStatus(MSDKCDStatusCallback listener) {
        setMSDKCDStatusCallback(listener);
        Map<String, Object> params = new HashMap<>();
        params.put("account_id", this.getAccountID());
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN,
        "/account/v1/cooling-status", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
                MSDKCDStatus cdInfo = MSDKCDStatus.convertToObject(data);
                if (null != mMSDKCDStatusCallback) {
                    mMSDKCDStatusCallback.CDStatusResultSuccess(cdInfo);
                }
                MSDKEventConst.trackEventCancellation(CONST_CANCELLATION_STEP_QUERY, RESULT_SUCCESS, "");
                MSDKCDStatusResult result = new MSDKCDStatusResult();
                result.resultCode = 0;
                result.resultMessage = "success";
                result.resultAction = MSDKCDStatusResult.ACTION_REQUEST_STATUS;
                result.msdkAccountCDStatus = cdInfo;
                String str = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_CD_STATUS, str);
            }
            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                if (null != mMSDKCDStatusCallback) {
                    mMSDKCDStatusCallback.CDStatusResultFailed(code, msg);
                }
                MSDKCDStatusResult result = new MSDKCDStatusResult();
                result.resultCode = code;
                result.resultMessage = msg;
                result.resultAction = MSDKCDStatusResult.ACTION_REQUEST_STATUS;
                result.msdkAccountCDStatus = null;
                String str = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_CD_STATUS, str);
                MSDKEventConst.trackEventCancellation(CONST_CANCELLATION_STEP_QUERY, RESULT_FAILED, msg + "," + code);
            }
        });
    }

    /**
     * Submits a cancellation request for the current account. A success carries no status object,
     * only ACTION_REQUEST_CD, and is tracked as the request step.
     */
    public void requestAccountToCD(MSDKCDStatusCallback listener) {
        setMSDKCDStatusCallback(listener);
        Map<String, Object> params = new HashMap<>();
        params.put("account_id", this.getAccountID());
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN,
        "/account/v1/submit-cancelation", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
                if (null != mMSDKCDStatusCallback) {
                    mMSDKCDStatusCallback.CDRequestSuccess();
                }
                MSDKCDStatusResult result = new MSDKCDStatusResult();
                result.resultCode = 0;
                result.resultMessage = "success";
                result.resultAction = MSDKCDStatusResult.ACTION_REQUEST_CD;
                result.msdkAccountCDStatus = null;
                String str = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_CD_STATUS, str);
                MSDKEventConst.trackEventCancellation(CONST_CANCELLATION_STEP_REQUEST, RESULT_SUCCESS, "");
            }
            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                if (null != mMSDKCDStatusCallback) {
                    mMSDKCDStatusCallback.CDRequestFailed(code, msg);
                }
                MSDKCDStatusResult result = new MSDKCDStatusResult();
                result.resultCode = code;
                result.resultMessage = msg;
                result.resultAction = MSDKCDStatusResult.ACTION_REQUEST_CD;
                result.msdkAccountCDStatus = null;
                String str = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_CD_STATUS, str);
                MSDKEventConst.trackEventCancellation(CONST_CANCELLATION_STEP_REQUEST, RESULT_FAILED, msg + "," + code);
            }
        });
    }

    /**
     * Revokes a submitted cancellation; the result is reported with ACTION_CANCEL_CD and tracked
     * as the cancel step.
     */
    public void requestAccountCancelCD(MSDKCDStatusCallback listener) {
        setMSDKCDStatusCallback(listener);
        Map<String, Object> params = new HashMap<>();
        params.put("account_id", this.getAccountID());
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN,
        "/account/v1/revoke-cancelation", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
                if (null != mMSDKCDStatusCallback) {
                    mMSDKCDStatusCallback.CDCancelSuccess();
                }
                MSDKCDStatusResult result = new MSDKCDStatusResult();
                result.resultCode = 0;
                result.resultMessage = "success";
                result.resultAction = MSDKCDStatusResult.ACTION_CANCEL_CD;
                result.msdkAccountCDStatus = null;
                String str = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_CD_STATUS, str);
                MSDKEventConst.trackEventCancellation(CONST_CANCELLATION_STEP_CANCEL, RESULT_SUCCESS, "");
            }
            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                if (null != mMSDKCDStatusCallback) {
                    mMSDKCDStatusCallback.CDCancelFailed(code, msg);
                }
                MSDKCDStatusResult result = new MSDKCDStatusResult();
                result.resultCode = code;
                result.resultMessage = msg;
                result.resultAction = MSDKCDStatusResult.ACTION_CANCEL_CD;
                result.msdkAccountCDStatus = null;
                String str = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_CD_STATUS, str);
                MSDKEventConst.trackEventCancellation(CONST_CANCELLATION_STEP_CANCEL, RESULT_FAILED, msg + "," + code);
            }
        });
    }

    /**
     * Does nothing until initGoogle has built the client.
     */
    public void logOutGP() {
        if (mGoogleSignInClient != null) {
            mGoogleSignInClient.signOut();
        }
    }

    /**
     * Only delegates to initFBRegister, so after the first call it does nothing. The Facebook
     * session is ended elsewhere, through LoginManager.logOut.
     */
    public void logOutFB() {
        this.initFBRegister();
    }

    /**
     * Creates the CallbackManager and registers the Facebook login callback; the null check keeps
     * later calls from registering it again. Success is routed to FBProfileChanged. Cancel maps to
     * code -2 and errors to -1, on the channel chosen by currentTokenIndex.
     */
    public void initFBRegister() {
        if (null != mFBCallbackManager) {
            return;
        }
        mFBCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mFBCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                XLogger.d("init_facebook", "success");
                // The profile may not be loaded yet right after login; in that case a
                // ProfileTracker waits for it.
                boolean hasToken = AccessToken.getCurrentAccessToken() != null ? true : false;
                Profile profile = Profile.getCurrentProfile();
                if (hasToken && profile != null) {
                    FBProfileChanged(profile);
                } else {
                    new ProfileTracker() {
                        @Override
                        protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                            // Stops tracking at the first change, so one login leads to exactly
                            // one server request.
                            stopTracking();
                            Profile.setCurrentProfile(currentProfile);
                            FBProfileChanged(currentProfile);
                        }
                    }.startTracking();
                }
            }

            @Override
            public void onCancel() {
                logOutFB();
                if (currentTokenIndex == GET_TOKEN_TO_BINDING_FB
                        || currentTokenIndex == GET_TOKEN_TO_BINDING_FB_FRIEDNS) {
                    bindingThirdPartyFailed("FB", CONST_ACCOUNT_BINDING_STEP_THIRD, -2, "FB Request Canceled");
                } else if (currentTokenIndex == GET_TOKEN_TO_UNBINDING_FB) {
                    unBindingThirdPartyFailed("FB", CONST_ACCOUNT_UNBINDING_STEP_THIRD, -2, "FB Request Canceled");
                } else if (currentTokenIndex == GET_TOKEN_TO_LOGIN
                           || currentTokenIndex == GET_TOKEN_TO_LOGIN_FRIENDS) {
                    loginFailed("FB", -2, "FB Request Canceled");
                    MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_FB, RESULT_FAILED, "FB Request Canceled");
                } else if (currentTokenIndex == GET_TOKEN_TO_FRIEND_FB) {
                    requestUpdateFriendThirdPartyFailed("FB", -2, "FB Request Canceled");
                }
            }

            @Override
            public void onError(FacebookException exception) {
                logOutFB();
                if (currentTokenIndex == GET_TOKEN_TO_BINDING_FB
                        || currentTokenIndex == GET_TOKEN_TO_BINDING_FB_FRIEDNS) {
                    bindingThirdPartyFailed("FB", CONST_ACCOUNT_BINDING_STEP_THIRD, -1, "FacebookException error:" + exception.toString());
                } else if (currentTokenIndex == GET_TOKEN_TO_UNBINDING_FB) {
                    unBindingThirdPartyFailed("FB", CONST_ACCOUNT_UNBINDING_STEP_THIRD, -1, "FacebookException error:" + exception.toString());
                } else if (currentTokenIndex == GET_TOKEN_TO_LOGIN
                           || currentTokenIndex == GET_TOKEN_TO_LOGIN_FRIENDS) {
                    loginFailed("FB", -1, "FacebookException error:" + exception.toString());
                    // Login errors are tracked as a login event, whereas a cancelled login is
                    // tracked as an account switch.
                    MSDKEventConst.trackEventLogin("__account_login_event__", RESULT_FAILED,
                                                   "FB Request Error:" + exception.toString());
                } else if (currentTokenIndex == GET_TOKEN_TO_FRIEND_FB) {
                    requestUpdateFriendThirdPartyFailed("FB", -1, "FB Request Error:" + exception.toString());
                }
            }
        });
    }

    /**
     * Passes the app name, encryption key and signature key from the app config to NetworkManager.
     * init calls this before any request is sent.
     */
    public void initNetworkManager() {
        String appName = getAppName();
        String encryptKey = getEncryptKey();
        String signatureKey = getSignatureKey();
        NetworkManager.getInstance().init(appName, encryptKey, signatureKey);
    }

    /**
     * Looks up the account for a device ID. An empty did fails at once with -1, to the callback
     * and to Unity, and no request is sent. On success the returned ID and token become the
     * session. An exception inside the success handler is only logged, and the steps after it are
     * skipped.
     */
    public void initAccount(String did, MSDKNormalCallback normalCallback) {
        MSDKTrace.getInstance().startTrace("MSDKAccountLogin");
        if (TextUtils.isEmpty(did)) {
            if (normalCallback != null) {
                normalCallback.failedCallback(-1, "did is empty");
            }
            MSDKNormalCallbackResult result = new MSDKNormalCallbackResult();
            result.resultCode = -1;
            result.resultMessage = "did is empty";
            String str = result.toJson();
            UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_LOGIN_WITH_DID, str);
            return;
        }
        currentAppID = getAppID();
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", currentAppID);
        params.put("did", did);
        params.put("region_id", this.getRegionID());
        params.put("store_id", this.getStoreID());
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v1/account-id", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
                try {
                    MSDKAccountLite account = MSDKAccountLite.convertToObject(data);
                    if (account != null) {
                        if (!TextUtils.isEmpty(account.accountID)) {
                            setAccountID(account.accountID);
                            setAccountToken(account.accountToken);
                        }
                    }
                    if (normalCallback != null) {
                        normalCallback.successCallback(data);
                    }
                    MSDKNormalCallbackResult result = new MSDKNormalCallbackResult();
                    result.resultCode = 0;
                    result.resultMessage = "success";
                    String str = result.toJson();
                    UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_LOGIN_WITH_DID, str);
                    MSDKEventConst.trackEventLogin("autologin", RESULT_SUCCESS, "");
                    MSDKTrace.getInstance().endTrace("MSDKAccountLogin", true);
                } catch (Exception e) {
                    XLogger.d(new CustomLog(CustomLog.CL_GET_ACCOUNT_ERR, "failed:" + e.getMessage()));
                }
            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                if (normalCallback != null) {
                    // The Java callback gets the request ID appended to the message; Unity gets
                    // the plain message.
                    normalCallback.failedCallback(code, msg + "," + reqId);
                }
                MSDKNormalCallbackResult result = new MSDKNormalCallbackResult();
                result.resultCode = code;
                result.resultMessage = msg;
                String str = result.toJson();
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_LOGIN_WITH_DID, str);
                MSDKEventConst.trackEventLogin("autologin", RESULT_FAILED, msg + "," + code);
                MSDKTrace.getInstance().endTrace("MSDKAccountLogin", false);
                XLogger.d(new CustomLog(CustomLog.CL_GET_ACCOUNT_ERR, "failed:" + msg +",errCode=" + code));
            }
        });
    }

    /**
     * Posts the bind after a Facebook friends login, with is_update_friends = 2 for FB. GP has no
     * friends variant; other types do nothing.
     */
    public void bindingThirdPartyFriends(String thirdPartyType, String userToken, String userID) {
        if ("FB".equals(thirdPartyType)) {
            bindingThirdPartyFB(userToken, userID, true);
        } else if ("GP".equals(thirdPartyType)) {
            bindingThirdPartyGP(userToken, userID);
        }
    }

    /**
     * Called with a token obtained by FBProfileChanged or handleSignInResult. Only FB and GP are
     * handled, because TikTok and Discord bind through their own auth-code methods.
     */
    public void bindingThirdParty(String thirdPartyType, String userToken, String userID) {
        if ("FB".equals(thirdPartyType)) {
            bindingThirdPartyFB(userToken, userID, false);
        } else if ("GP".equals(thirdPartyType)) {
            bindingThirdPartyGP(userToken, userID);
        }
    }

    /**
     * Binds this Facebook user to the current account; the server verifies the token.
     * is_update_friends is 2 for the friends flow and 1 otherwise.
     */
    public void bindingThirdPartyFB(String userToken, String openID, boolean isUpdateFriend) {
        Map<String, Object> params = new HashMap<>();
        params.put("account_id", this.getAccountID());
        params.put("app_id", this.getAppID());
        params.put("open_id", openID);
        params.put("token", userToken);
        params.put("region_id", this.getRegionID());
        params.put("is_update_friends", isUpdateFriend ? 2 : 1);
        params.put("store_id", this.getStoreID());
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v2/bind/facebook", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
                MSDKAccountLite account = MSDKAccountLite.convertToObject(data);
                bindingThirdPartySuccess("FB", account);
                logOutFB();
            }
            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                bindingThirdPartyFailed("FB", CONST_ACCOUNT_BINDING_STEP_API, code, msg);
                logOutFB();
            }
        });
    }

    public void unBindingThirdPartyFB(String userToken, String openID) {
        Map<String, Object> params = new HashMap<>();
        params.put("account_id", this.getAccountID());
        params.put("open_id", openID);
        params.put("app_id", this.getAppID());
        params.put("token", userToken);
        params.put("region_id", this.getRegionID());
        params.put("store_id", this.getStoreID());
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v1/unbind/facebook", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
                unBindingThirdPartySuccess("FB");
                logOutFB();
            }
            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                unBindingThirdPartyFailed("FB", CONST_ACCOUNT_UNBINDING_STEP_API, code, msg);
                logOutFB();
            }
        });
        // Runs as soon as the request is queued, not after the reply. The token is already in the
        // params, so the request still carries it, and the Facebook session ends whatever the
        // server answers.
        clearFBAccessTokenNoReason();
    }

    /**
     * Google bind: identity_token is the ID token requested in initGoogle, and google_account_id
     * is the Google user ID.
     */
    public void bindingThirdPartyGP(String userToken, String userID) {
        Map<String, Object> params = new HashMap<>();
        params.put("account_id", this.getAccountID());
        params.put("app_id", this.getAppID());
        params.put("google_account_id", userID);
        params.put("identity_token", userToken);
        params.put("region_id", this.getRegionID());
        params.put("store_id", this.getStoreID());
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v2/bind/google", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
                MSDKAccountLite account = MSDKAccountLite.convertToObject(data);
                bindingThirdPartySuccess("GP", account);
            }
            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                bindingThirdPartyFailed("GP", CONST_ACCOUNT_BINDING_STEP_API, code, msg);
            }
        });
    }

    /**
     * Google unbind sends a freshly obtained ID token along with the Google account ID, just as
     * the bind does.
     */
    public void unBindingThirdPartyGP(String userToken, String userID) {
        Map<String, Object> params = new HashMap<>();
        params.put("account_id", this.getAccountID());
        params.put("app_id", this.getAppID());
        params.put("google_account_id", userID);
        params.put("identity_token", userToken);
        params.put("region_id", this.getRegionID());
        params.put("store_id", this.getStoreID());
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v1/unbind/google", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
                unBindingThirdPartySuccess("GP");
            }
            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                unBindingThirdPartyFailed("GP", CONST_ACCOUNT_UNBINDING_STEP_API, code, msg);
            }
        });
    }

    /**
     * TikTok bind sends the auth code, the PKCE verifier saved by authTikTok, and the client key
     * and redirect URI used in the auth request.
     */
    public void bindingThirdPartyTiktok(String authCode, String codeVerifier, String clientKey, String redirectUri) {
        Map<String, Object> params = new HashMap<>();
        params.put("account_id", this.getAccountID());
        params.put("app_id", this.getAppID());
        params.put("region_id", this.getRegionID());
        params.put("store_id", this.getStoreID());
        params.put("auth_code", authCode);
        params.put("code_verifier", codeVerifier);
        params.put("client_key", clientKey);
        params.put("redirect_uri", redirectUri);
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v2/bind/tiktok", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
                MSDKAccountLite account = MSDKAccountLite.convertToObject(data);
                bindingThirdPartySuccess("TIKTOK", account);
            }
            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                bindingThirdPartyFailed("TIKTOK", CONST_ACCOUNT_BINDING_STEP_API, code, msg);
            }
        });
    }

    /**
     * A TikTok unbind also comes after a fresh authorization, so it sends the same code, verifier,
     * client key and redirect URI.
     */
    public void unBindingThirdPartyTiktok(String authCode, String codeVerifier, String clientKey, String redirectUri) {
        Map<String, Object> params = new HashMap<>();
        params.put("account_id", this.getAccountID());
        params.put("app_id", this.getAppID());
        params.put("region_id", this.getRegionID());
        params.put("store_id", this.getStoreID());
        params.put("auth_code", authCode);
        params.put("code_verifier", codeVerifier);
        params.put("client_key", clientKey);
        params.put("redirect_uri", redirectUri);
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v1/unbind/tiktok", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
                unBindingThirdPartySuccess("TIKTOK");
            }
            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                unBindingThirdPartyFailed("TIKTOK", CONST_ACCOUNT_UNBINDING_STEP_API, code, msg);
            }
        });
    }

    /**
     * Discord bind sends only the auth code from the "discordoauth" redirect; no verifier is
     * involved.
     */
    public void bindingThirdPartyDiscord(String authCode) {
        Map<String, Object> params = new HashMap<>();
        params.put("account_id", this.getAccountID());
        params.put("app_id", this.getAppID());
        params.put("region_id", this.getRegionID());
        params.put("store_id", this.getStoreID());
        params.put("auth_code", authCode);
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v2/bind/discord", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
                MSDKAccountLite account = MSDKAccountLite.convertToObject(data);
                bindingThirdPartySuccess("DISCORD", account);
            }
            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                bindingThirdPartyFailed("DISCORD", CONST_ACCOUNT_BINDING_STEP_API, code, msg);
            }
        });
    }

    /**
     * The Discord unbind, likewise, sends only the code from a fresh redirect.
     */
    public void unBindingThirdPartyDiscord(String authCode) {
        Map<String, Object> params = new HashMap<>();
        params.put("account_id", this.getAccountID());
        params.put("app_id", this.getAppID());
        params.put("region_id", this.getRegionID());
        params.put("store_id", this.getStoreID());
        params.put("auth_code", authCode);
        NetworkManager.getInstance().requestPost(params, MSDKNetworkConst.API_DOMAIN, "/account/v1/unbind/discord", false, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
                unBindingThirdPartySuccess("DISCORD");
            }
            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                unBindingThirdPartyFailed("DISCORD", CONST_ACCOUNT_UNBINDING_STEP_API, code, msg);
            }
        });
    }

    /**
     * Dispatch used by FBProfileChanged and handleSignInResult; it handles FB and GP only.
     */
    public void unBindingThirdParty(String thirdPartyType, String userToken, String userID) {
        if ("FB".equals(thirdPartyType)) {
            unBindingThirdPartyFB(userToken, userID);
        } else if ("GP".equals(thirdPartyType)) {
            unBindingThirdPartyGP(userToken, userID);
        }
    }

    /**
     * Set from server replies in initAccount and the switch handlers. Later requests send it as
     * account_id or from_account_id.
     */
    public void setAccountID(String accountID) {
        currentAccountID = accountID;
    }

    public void setAccountToken(String accountToken) {
        BaseUtil.MSDKLogD(TAG, "set accountToken");
        currentAccountToken = accountToken;
    }

    /**
     * Null becomes "", so request maps never hold null for account_id.
     */
    public String getAccountID() {
        if (currentAccountID == null) {
            return "";
        } else {
            return currentAccountID;
        }
    }

    /**
     * Null becomes "", like getAccountID.
     */
    public String getAccountToken() {
        BaseUtil.MSDKLogD(TAG, "get accountToken");
        if (currentAccountToken == null) {
            return "";
        } else {
            return currentAccountToken;
        }
    }

    /**
     * Lazy lookup in which 0 means "not cached". The config value is cast to int; a missing value
     * (null unboxing) or a wrong type throws, the exception is swallowed and 0 is returned, so the
     * lookup repeats on the next call. Example: with app_id 1001 configured, the first call caches
     * 1001 and later calls return it directly.
     */
    public int getAppID() {
        if (currentAppID != 0) {
            return currentAppID;
        }
        try {
            currentAppID = (int) AppConfigManager.getAppConfig("app_id");
        } catch (Exception e) {
        }
        return currentAppID;
    }

    /**
     * Same caching rule as getAppID, for region_id.
     */
    public int getRegionID() {
        if (currentRegionID != 0) {
            return currentRegionID;
        }
        try {
            currentRegionID = (int) AppConfigManager.getAppConfig("region_id");
        } catch (Exception e) {
        }
        return currentRegionID;
    }

    /**
     * Same caching rule as getAppID, for store_id.
     */
    public int getStoreID() {
        if (currentStoreID != 0) {
            return currentStoreID;
        }
        try {
            currentStoreID = (int) AppConfigManager.getAppConfig("store_id");
        } catch (Exception e) {
        }
        return currentStoreID;
    }

    /**
     * The device ID comes from MSDKManager, not from the did passed to init.
     */
    public String getDID() {
        return MSDKManager.getInstance().getDid();
    }

    /**
     * An empty value means "not cached". A null from the config also counts as empty for
     * TextUtils.isEmpty, so the next call tries again.
     */
    public String getEncryptKey() {
        if (!TextUtils.isEmpty(currentEncryptKey)) {
            return currentEncryptKey;
        }
        try {
            currentEncryptKey = (String) AppConfigManager.getAppConfig("msdk_key");
        } catch (Exception e) {
        }
        return currentEncryptKey;
    }

    /**
     * Same caching as getEncryptKey, but read from payment_sign_key.
     */
    public String getSignatureKey() {
        if (!TextUtils.isEmpty(currentSignatureKey)) {
            return currentSignatureKey;
        }
        try {
            currentSignatureKey = (String) AppConfigManager.getAppConfig("payment_sign_key");
        } catch (Exception e) {
        }
        return currentSignatureKey;
    }

    /**
     * Same caching as getEncryptKey, but read from app_name.
     */
    public String getAppName() {
        if (!TextUtils.isEmpty(currentAppName)) {
            return currentAppName;
        }
        try {
            currentAppName = (String) AppConfigManager.getAppConfig("app_name");
        } catch (Exception e) {
        }
        return currentAppName;
    }

    /**
     * Overwrites the shared API domain only with a non-empty configured value; any error leaves
     * the default. init calls this before initAccount, so the first account request already goes
     * to that domain.
     */
    public void initAppDomain() {
        try {
            String domain = (String) AppConfigManager.getAppConfig("domain");
            if (!TextUtils.isEmpty(domain)) {
                MSDKNetworkConst.API_DOMAIN = domain;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Checks by reflection whether the Google Sign-In classes are on the classpath, and returns
     * false instead of failing later on a missing class.
     */
    public boolean checkEvnGP(){
        try{
            Class.forName("com.google.android.gms.auth.api.signin.GoogleSignIn");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * The same reflective presence check for the Facebook SDK.
     */
    public boolean checkEvnFB(){
        try{
            Class.forName("com.facebook.CallbackManager");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Besides the SDK class, requires the TikTok app to be installed, because authTikTok uses the
     * TikTokApp auth method. Any exception, including a missing class, gives false.
     */
    public boolean checkEvnTT() {
        try{
            Class.forName("com.tiktok.open.sdk.auth.AuthApi");
            // check client installed
            return TikTokAppCheckUtil.INSTANCE.isTikTokAppInstalled(mCurrentActivity);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 在调用loginWithThridParty接口前校验
     */
    public boolean checkValidFB(){
        // True once initFB has succeeded, or whenever the Facebook classes are present, even if
        // initFB never ran.
        return isInitFB || checkEvnFB();
    }

    /**
     * 在调用loginWithThridParty接口前校验
     */
    public boolean checkValidGP(){
        // Only initGoogle can make this true, and accessToGoogle needs the client that initGoogle
        // builds.
        return isInitGP;
    }

    /**
     * 需要在loginWithThridParty, bindingThirdParty, unbindingThirdParty等接口前调用该方法检查
     */
    public boolean checkValidTT() {
        // Requires either a successful initTT or the SDK plus the app, and in both cases a config
        // that still has a client key and redirect URI. The config is read fresh on each call.
        if(isInitTT || checkEvnTT()) {
            TikTokConfig tikTokConfig = AppConfigManager.getTikTokConfig();
            if(null != tikTokConfig && !TextUtils.isEmpty(tikTokConfig.clientKey) && !TextUtils.isEmpty(tikTokConfig.redirectUri)) {

                return true;
            }
        }
        return false;
    }

    /**
     * Discord needs no SDK; a configured auth URI is enough.
     */
    public boolean checkValidDiscord() {
        DiscordConfig discordConfig = AppConfigManager.getDiscordConfig();
        if(null != discordConfig && !TextUtils.isEmpty(discordConfig.getDiscordAuthUri())) {
            return true;
        }
        return false;
    }

    /**
     * Generates a new PKCE code verifier for each attempt and stores it in SharedPreferences, so
     * handleAuthResponse can read it when TikTok redirects back. If the client key, scope,
     * redirect URI or verifier is empty, the failure goes to the login listener and the Unity
     * login handler, and nothing is sent to TikTok.
     */
    private void authTikTok(){
        SharedPreferences sp = mCurrentActivity.getSharedPreferences(KEY_CODE_VERIFIER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String codeV = PKCEUtils.INSTANCE.generateCodeVerifier();
        editor.putString(KEY_CODE_VERIFIER, codeV);
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so a
        // later getString in this process sees the value.
        editor.apply();
        BaseUtil.MSDKLogD(TAG,"codeV generated");
        AuthRequest request = new AuthRequest(
                CLIENT_KEY,
                SCOPE_BASIC,
                REDIRECT_URI,
                codeV,
                null,
                null
        );

        // 参数为空
        if(TextUtils.isEmpty(CLIENT_KEY) || TextUtils.isEmpty(SCOPE_BASIC) || TextUtils.isEmpty(REDIRECT_URI) || TextUtils.isEmpty(codeV)) {
            if (null != mMSDKLoginCallback) {
                mMSDKLoginCallback.loginFailed("TIKTOK", -1, "param error");
            }
            MSDKLoginResult result = new MSDKLoginResult();
            result.resultCode = -1;
            result.resultMessage = "param error for tiktok!";
            result.thirdParty = "TIKTOK";
            String str = result.toJson();
            UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_LOGIN, str);
            return;
        }

        AuthApi.AuthMethod method = AuthApi.AuthMethod.TikTokApp;
        // A fresh AuthApi is stored in authApi, and performIntent forwards TikTok redirects only
        // while it is set.
        authApi = new AuthApi(mCurrentActivity);
        authApi.authorize(request, method);
    }

    /**
     * The host must pass intents that open the app here. Only URIs whose host is "tiktokoauth" or
     * "discordoauth" are handled; everything else, including a null intent or null data, is
     * ignored.
     */
    public void performIntent(Intent intent){
        if(intent == null){
            return;
        }
        Uri uri = intent.getData();
        if(uri != null){
            String host = uri.getHost();
            //如果是TikTok回调
            if ("tiktokoauth".equals(host)) {
                if(authApi != null){
                    BaseUtil.MSDKLogD(TAG,intent.toString());
                    handleAuthResponse(intent);
                }
            } else if("discordoauth".equals(host)){
                // 收到Discord授权回调Code值
                isDiscordAuthing = false;
                // code, result and state are read from the redirect's query parameters.
                String authCode = uri.getQueryParameter("code");
                String result = uri.getQueryParameter("result");
                String state = uri.getQueryParameter("state");
                BaseUtil.MSDKLogD(TAG,"Discord回调: result="+result+" state="+state);
                // Success needs all three: result "0", a non-empty code and the state issued by
                // authDiscord. Example: if the state matches but result is "1", a failure is
                // reported and a new state is drawn. If the state differs, the intent is ignored,
                // and the expected state stays valid for the real redirect.
                if(!"0".equals(result) || TextUtils.isEmpty(authCode) || !String.valueOf(lastDiscordTimeState).equals(state)) {
                    // Discord授权失败
                    if(String.valueOf(lastDiscordTimeState).equals(state)) {
                        // Drawing a new state ends this attempt, so a second redirect with the
                        // same state no longer matches.
                        lastDiscordTimeState = nextDiscordState();
                        if (currentTokenIndex == GET_TOKEN_TO_BINDING_DISCORD) {
                            bindingThirdPartyFailed("DISCORD", CONST_ACCOUNT_BINDING_STEP_THIRD, -1, "auth failed");
                        }
                        else if(currentTokenIndex == GET_TOKEN_TO_UNBINDING_DISCORD) {
                            unBindingThirdPartyFailed("DISCORD", CONST_ACCOUNT_UNBINDING_STEP_THIRD, -1, "auth failed");
                        }
                    } else {
                        // 不是自己的state
                    }
                } else {
                    if(String.valueOf(lastDiscordTimeState).equals(state)) {
                        // Discord授权成功
                        lastDiscordTimeState = nextDiscordState();
                        if (currentTokenIndex == GET_TOKEN_TO_BINDING_DISCORD) {
                            MSDKEventConst.trackEventAccountBind(MSDKParamConst.THIRD_PARTY_INT_DISCORD, CONST_ACCOUNT_BINDING_STEP_THIRD, RESULT_SUCCESS, "");
                            // The Discord third-party step is tracked as success here; the server
                            // result is tracked later by the bind or unbind handlers.
                            bindingThirdPartyDiscord(authCode);
                        }
                        else if(currentTokenIndex == GET_TOKEN_TO_UNBINDING_DISCORD) {
                            MSDKEventConst.trackEventAccountUnBind(MSDKParamConst.THIRD_PARTY_INT_DISCORD, CONST_ACCOUNT_UNBINDING_STEP_THIRD, RESULT_SUCCESS, "");
                            unBindingThirdPartyDiscord(authCode);
                        }
                    }
                    else {
                        // 不是自己的state
                    }
                }
            }
        }
    }

    /**
     * Reads the saved verifier, lets the TikTok SDK parse the redirect against REDIRECT_URI, then
     * routes a received auth code by currentTokenIndex. A code that arrives with no TikTok purpose
     * pending is reported as login failure -3, and so is any exception.
     */
    private void handleAuthResponse(Intent intent) {
        try {
            if (authApi != null && mCurrentActivity != null) {
                BaseUtil.MSDKLogD(TAG, "handleAuthResponse Intent:" + intent.toString());
                SharedPreferences sp = mCurrentActivity.getSharedPreferences(KEY_CODE_VERIFIER, Context.MODE_PRIVATE);
                String codeVerifier = sp.getString(KEY_CODE_VERIFIER, "");
                BaseUtil.MSDKLogD(TAG, "handleAuthResponse codeVerifier loaded:" + !TextUtils.isEmpty(codeVerifier));
                AuthResponse response = authApi.getAuthResponseFromIntent(intent, REDIRECT_URI);
                String authCode = response.getAuthCode();
                BaseUtil.MSDKLogD(TAG, "TikTok AuthCode received:" + !TextUtils.isEmpty(authCode));
                if (!TextUtils.isEmpty(authCode)) {
                    switch (currentTokenIndex) {
                        case GET_TOKEN_TO_LOGIN:
                            switchLoginWithTikTok(authCode, codeVerifier, CLIENT_KEY, REDIRECT_URI);
                            break;
                        case GET_TOKEN_TO_BINDING_TIKTOK:
                            MSDKEventConst.trackEventAccountBind(MSDKParamConst.getThirdPartyInt("TIKTOK"), CONST_ACCOUNT_BINDING_STEP_THIRD, RESULT_SUCCESS, "");
                            bindingThirdPartyTiktok(authCode, codeVerifier, CLIENT_KEY, REDIRECT_URI);
                            break;
                        case GET_TOKEN_TO_UNBINDING_TIKTOK:
                            MSDKEventConst.trackEventAccountUnBind(MSDKParamConst.getThirdPartyInt("TIKTOK"), CONST_ACCOUNT_UNBINDING_STEP_THIRD, RESULT_SUCCESS, "");
                            unBindingThirdPartyTiktok(authCode, codeVerifier, CLIENT_KEY, REDIRECT_URI);
                            break;
                        default:
                            loginFailed("TIKTOK", -3, "unknown error");
                            break;
                    }
                } else if (response.getErrorCode() != 0) {
                    int errorCode = response.getErrorCode();
                    BaseUtil.MSDKLogD(TAG, "TikTok Error:" + errorCode + "," + response.getAuthError() + "," + response.getAuthErrorDescription());
                    MSDKBindingResult result = new MSDKBindingResult();
                    // map TikTok error codes to MSDK result codes
                    int msdkCode;
                    // Maps TikTok SDK error codes onto this SDK's result codes: -1 and -3 become
                    // -3, -2 and -4 keep their value, -5 becomes -1, and anything else becomes
                    // -10000. Example: errorCode -7 gives msdkCode -10000.
                    switch (errorCode) {
                        case -1: msdkCode = -3;break;
                        case -2: msdkCode = -2;break;
                        case -3: msdkCode = -3;break;
                        case -4: msdkCode = -4;break;
                        case -5: msdkCode = -1;break;
                        default: msdkCode = -10000;break;
                    }
                    switch (currentTokenIndex) {
                        case GET_TOKEN_TO_LOGIN:
                            // The message is the SDK error message with the raw TikTok code
                            // appended; message "x" with code -2 gives "x-2".
                            loginFailed("TIKTOK", msdkCode, response.getErrorMsg() + errorCode);
                            MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_TIKTOK, RESULT_FAILED, response.getErrorMsg());
                            break;
                        // The bind failure is built here, with the auth error description plus the
                        // raw code as its message; tracking logs the raw TikTok code alone.
                        case GET_TOKEN_TO_BINDING_TIKTOK: {
                            result.resultCode = msdkCode;
                            result.resultMessage = response.getAuthErrorDescription() + errorCode;
                            result.isBinding = true;
                            result.thirdParty = "TIKTOK";
                            if (null != mMSDKBindingCallback) {
                                mMSDKBindingCallback.bindingFailed("TIKTOK", msdkCode, result.resultMessage);
                            }
                            String str = result.toJson();
                            UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_BINDING, str);
                            MSDKEventConst.trackEventAccountBind(MSDKParamConst.getThirdPartyInt("TIKTOK"), CONST_ACCOUNT_BINDING_STEP_THIRD, RESULT_FAILED,
                                                                 String.valueOf(response.getErrorCode()));
                            break;
                        }
                        case GET_TOKEN_TO_UNBINDING_TIKTOK: {
                            result.resultCode = msdkCode;
                            result.resultMessage = response.getAuthErrorDescription() + errorCode;
                            result.isBinding = false;
                            result.thirdParty = "TIKTOK";
                            if (null != mMSDKBindingCallback) {
                                mMSDKBindingCallback.unBindingFailed("TIKTOK", msdkCode, result.resultMessage);
                            }
                            String str = result.toJson();
                            UnityBridge.UnitySendMessage(MSDK_UNITY_GB_ACCOUNT, MSDK_UNITY_METHOD_TP_BINDING, str);
                            MSDKEventConst.trackEventAccountUnBind(MSDKParamConst.getThirdPartyInt("TIKTOK"), CONST_ACCOUNT_UNBINDING_STEP_THIRD, RESULT_FAILED,
                                                                   String.valueOf(response.getErrorCode()));
                            break;
                        }
                        default:
                            break;
                    }
                }
            } else {
                // Without an AuthApi or an Activity the failure goes to the login channel, while
                // tracking records it as a bind event.
                BaseUtil.MSDKLogD(TAG, "authApi is null!");
                loginFailed("TIKTOK", -1, "authApi is null!");
                MSDKEventConst.trackEventAccountBind(MSDKParamConst.getThirdPartyInt("TIKTOK"), CONST_ACCOUNT_BINDING_STEP_THIRD, RESULT_FAILED, "authApi is null!");
            }
        } catch (Exception e) {
            BaseUtil.MSDKLogE(TAG, e.toString());
            loginFailed("TIKTOK", -3, "unknown error");
            MSDKEventConst.trackEventAccountBind(MSDKParamConst.getThirdPartyInt("TIKTOK"), CONST_ACCOUNT_BINDING_STEP_THIRD, RESULT_FAILED, "unknown error -2");
        }
    }

    /**
     * Builds the authorization link from the configured URI plus a fresh state and opens it with
     * ACTION_VIEW; for state 42 the link is the URI followed by "&state=42". The configured URI
     * must already contain a query string, because the state is appended with "&". Without a
     * configured URI nothing happens and no failure is reported.
     */
    public void authDiscord() {
        DiscordConfig discordConfig = AppConfigManager.getDiscordConfig();
        if(null != discordConfig && !TextUtils.isEmpty(discordConfig.getDiscordAuthUri())) {
            DISCORD_AUTH_URL = discordConfig.getDiscordAuthUri();

            // state value checked when the callback returns
            lastDiscordTimeState = nextDiscordState();
            String requestUri = DISCORD_AUTH_URL + "&state=" + lastDiscordTimeState;
            Uri uri = Uri.parse(requestUri);
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setData(uri);

            // Without an Activity nothing is opened, though the attempt is still marked as running
            // below.
            if (mCurrentActivity != null) {
                mCurrentActivity.startActivity(intent);
            }

            // 计时
            isDiscordAuthing = true;
            DISCORD_TIMER = System.currentTimeMillis();
        }
    }

    /**
     * Registers with the Application, so any Activity that resumes runs the Discord timeout check,
     * including when the user returns from the browser without a redirect.
     */
    public void setActivityLifecycleCallback() {
        if(null != mCurrentActivity) {
            mCurrentActivity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {}
                @Override
                public void onActivityStarted(Activity activity) {}
                @Override
                public void onActivityResumed(Activity activity) {
                    // Example: an attempt started at 10000 ms and resumed at 25999 ms gives 15999
                    // / 1000 = 15 s, which is not over the limit. Resumed at 26000 ms it gives 16
                    // s, so the attempt fails with -2 "time out" and a new state makes any late
                    // redirect be ignored. Integer division means the timeout fires only after 16
                    // full seconds.
                    if(isDiscordAuthing && null != mCurrentActivity) {
                        long DISCORD_MAX_SECOND = 15;
                        long used_second = (System.currentTimeMillis() - DISCORD_TIMER) / 1000;
                        if(used_second > DISCORD_MAX_SECOND) {
                            isDiscordAuthing = false;
                            lastDiscordTimeState = nextDiscordState();
                            if(currentTokenIndex == GET_TOKEN_TO_BINDING_DISCORD) {
                                bindingThirdPartyFailed("DISCORD", CONST_ACCOUNT_BINDING_STEP_THIRD, -2, "time out");
                            } else if(currentTokenIndex == GET_TOKEN_TO_UNBINDING_DISCORD) {
                                unBindingThirdPartyFailed("DISCORD", CONST_ACCOUNT_UNBINDING_STEP_THIRD, -2, "time out");
                            }
                        }
                    }
                }
                @Override
                public void onActivityPaused(Activity activity) {}
                @Override
                public void onActivityStopped(Activity activity) {}
                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
                @Override
                public void onActivityDestroyed(Activity activity) {}
            });
        }
    }

    /**
     * Computes the Facebook key hash: the SHA-1 digest of the first signing certificate,
     * Base64-encoded. Returns null when the package has no signatures, and the exception text on
     * any error. Base64.DEFAULT wraps lines and ends with a newline, which callers may need to
     * trim.
     */
    public static String makeFBHashKey(Context context){
        String keyHash = null;
        try{
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures.length>0){
                Signature signature = info.signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                BaseUtil.MSDKLogW(TAG, keyHash);
            }

        } catch (Exception e){
            return e.toString();
        }

        return keyHash;
    }
}
