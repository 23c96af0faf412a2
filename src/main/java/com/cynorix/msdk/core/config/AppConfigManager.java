/*
 * Loads the SDK's JSON configuration files from a SharedPreferences cache or, failing that, from
 * the app's assets, and parses them into public static fields and config holder objects that the
 * rest of the SDK reads. GetLocalAppConfig and GetLocalAppConfigForCrashlytics share one read
 * path: cache first, then asset, then write the asset text back to the cache, then parse.
 * checkNewVersionOfPackage runs once per process before the first cache read and blanks the cached
 * copies when the app's versionName has changed, so a new build re-reads its assets.
 * configActionImmediately re-applies a subset of the cached config without touching assets, and
 * getAppConfig answers single-key lookups from the app info file.
 */
package com.cynorix.msdk.core.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.cynorix.msdk.core.network.IPHost;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.tools.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so every caller in the process shares one set of values and one
 * preferences handle.
 */
public class AppConfigManager {

    /**
     * Written only by checkMSDKEnvironment; stays false until that method runs and finds "prod".
     */
    public static boolean isEvnProd;
    /**
     * Shared handle to the config preferences file; assigned by getContextSetting,
     * setAppStringValue and checkNewVersionOfPackage, and the boolean and int setters silently do
     * nothing while it is still null.
     */
    private static SharedPreferences preferences;
    private static final String TAG = "AppConfigManager";
    private static final String CONFIG_FILE_NAME = "MSDKApp-Info" + ".json";

    /**
     * Built-in defaults that makeLocalConfig and configActionImmediately overwrite when the cached
     * or bundled config carries the matching keys.
     */
    public static int config_heartbeat_interval = 60;
    public static int config_background_timeout = 300;
    public static int config_report_timeout = 15;
    public static int config_report_batch_num = 5;
    public static int config_local_cache_limit = 200;
    public static int config_local_cache_batch_num = 50;
    public static int config_sdk_log_report_max_filesize = 100;
    public static boolean config_enable_sdk_log_report = true;
    public static String config_report_host = ""; // 优先使用 sdk_report_compact_url，为空时使用 sdk_report_url.
    public static String config_report_key = "";
    /**
     * Null until makeLocalConfig or configActionImmediately reaches the "report" section, so
     * readers must handle null.
     */
    public static ArrayList<String> config_report_disable_events;

    /**
     * Each holder stays null until its section has been parsed; the getters below return these
     * references directly.
     */
    private static DomainIPConfig domainIPConfig = null;
    private static ArrayList<IPHost> ipHosts = null;
    private static AIHelpConfig aiHelpConfig = null;
    private static TikTokConfig tikTokConfig = null;
    private static DiscordConfig discordConfig = null;
    private static AwsLogConfig awsLogConfig = null;
    private static ABTestConfig abTestConfig = null;
    private static ParallelRequestConfig parallelRequestConfig = null;

    /**
     * Raw JSON text of the app info file, filled by GetLocalAppConfig and parsed again on every
     * getAppConfig call.
     */
    private static String localAppConfig = "";
    private static String localAppInfo = "";

    public static final String SDK_VERSION = "1.1.9.14";

    /**
     * Guards checkNewVersionOfPackage so the version comparison and cache clearing happen at most
     * once per process.
     */
    private static boolean isFirstLunch = true;
    private static final String KEY_APP_VERSION = "key_app_version";
    private static final String FILE_MSDK_APP_CONFIG = "MSDKApp-Config" + ".json";

    /**
     * Returns the text of the named config, preferring the cached copy; on a cache miss it reads
     * the asset of the same name, caches it, and in both cases hands the text to makeLocalConfig
     * so the static fields reflect what is returned.
     */
    public static synchronized String GetLocalAppConfig(String fileName) {
        // Must run before the cache read so that a version change blanks the cached copies first
        // and this call falls through to the newer assets.
        checkNewVersionOfPackage();
        // 获取缓存配置
        String content = getContextSetting(fileName);
        // A cached value of ten characters or fewer counts as absent, which covers the empty
        // strings written by checkNewVersionOfPackage; content keeps that short value if the asset
        // read below also fails.
        if (!TextUtils.isEmpty(content) && content.length() > 10) {
            BaseUtil.MSDKLogD(TAG, "读取到SP缓存：" + fileName);
            if (!TextUtils.isEmpty(fileName) && fileName.equals(CONFIG_FILE_NAME)) {
                localAppInfo = content;
            }
            makeLocalConfig(fileName, content);
            return content; // 优先取缓存
        }

        InputStream input = null;
        ByteArrayOutputStream output = null;

        try {
            // When the asset does not exist the exception is only logged and input stays null.
            input = BaseUtil.getContext().getResources().getAssets()
                    .open(fileName);
            BaseUtil.MSDKLogD(TAG, "GetLocalAppConfig, fileName: " + fileName);
        } catch (Throwable e) {
            BaseUtil.MSDKLogE(TAG, "GetLocalAppConfig, fileName: " + fileName + ", open Throwable: " + e.toString());
        }

        try {
            output = new ByteArrayOutputStream();

            byte buffer[] = new byte[1024];
            int len = 0;

            // With a null input this read throws inside the try, the catch swallows it, and
            // content keeps the value from getContextSetting.
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
            output.flush();

            content = new String(output.toByteArray(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both streams are closed separately so a failure closing one still lets the other close.
        if (null != output) {
            try {
                output.close();
            } catch (Throwable e) {
                BaseUtil.MSDKLogE(TAG, "GetLocalAppConfig, close, Throwable: " + e.toString());
            }
        }
        if (null != input) {
            try {
                input.close();
            } catch (Throwable e) {
                BaseUtil.MSDKLogE(TAG, "GetLocalAppConfig, close, Throwable: " + e.toString());
            }
        }

        // The app info file is the only one mirrored into localAppInfo, which getAppConfig parses.
        if (!TextUtils.isEmpty(fileName) && fileName.equals(CONFIG_FILE_NAME)) {
            localAppInfo = content;
        }
        // Only non-empty text is cached, so a missing asset leaves no entry and the next call
        // tries the asset again.
        if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(content)) {
            // 第一次缓存;
            setAppStringValue(fileName, content);
        }
        makeLocalConfig(fileName, content);
        return content;
    }

    /**
     * Looks up one top-level key of the app info JSON and returns the raw value (string, number,
     * nested object), or null when the key is empty, absent or the text does not parse.
     */
    public static Object getAppConfig(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        // For "domain" the parsed domain_ip section wins when it is valid; otherwise the lookup
        // falls through to the app info file like any other key.
        if ("domain".equals(key)) { // 读取配置中的域名
            if (!TextUtils.isEmpty(getDomainStr())) {
                BaseUtil.MSDKLogD(TAG, "domain is read from domainConfig true");
                return getDomainStr();
            }
            BaseUtil.MSDKLogD(TAG, "domain is read from domainConfig false");
        }
        // Loads the app info file lazily on first use, which also runs the version check and
        // caches the file.
        if (TextUtils.isEmpty(localAppInfo)) {
            GetLocalAppConfig(CONFIG_FILE_NAME);
        }
        JSONObject model;
        try {
            model = new JSONObject(localAppInfo);
            // JSONObject.get throws for a missing key, which lands in the catch and yields null.
            return model.get(key);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns an empty string rather than null when no valid domain config has been parsed, so
     * callers can test it with TextUtils.isEmpty.
     */
    public static String getDomainStr() {
        if (domainIPConfig != null && domainIPConfig.isValid()) {
            return domainIPConfig.getDomain();
        }
        return "";
    }

    /**
     * Reopens the shared preferences file, stores the handle in the static field as a side effect,
     * and returns the stored string for the key, or "" when it is absent, empty or any exception
     * occurs.
     */
    private static String getContextSetting(String stringKey) {
        Context context = BaseUtil.getContext();
        String value = "";
        try {
            preferences = context.getSharedPreferences("MSDK_APP_CONFIG_SHARED_PREFERENCE", Context.MODE_MULTI_PROCESS);
            value = getAppStringValue(stringKey);
            if (!(TextUtils.isEmpty(value))) {
                BaseUtil.MSDKLogD(TAG, "getContextSetting:" + stringKey + "  " + value);
                return value;
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Writes synchronously with commit, creating the preferences handle first if no earlier call
     * has done so; exceptions while opening or writing are swallowed.
     */
    public static void setAppStringValue(String key, String str) {
        if (null != preferences) {
            preferences.edit().putString(key, str).commit();
        } else {
            Context context = BaseUtil.getContext();
            try {
                preferences = context.getSharedPreferences("MSDK_APP_CONFIG_SHARED_PREFERENCE", Context.MODE_MULTI_PROCESS);
                preferences.edit().putString(key, str).commit();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Unlike setAppStringValue this never opens the preferences itself, so the value is dropped if
     * no earlier call has set the handle.
     */
    public static void setAppBooleanValue(String key, Boolean value) {
        if (null != preferences) {
            preferences.edit().putBoolean(key, value).commit();
        }
    }

    /**
     * Same rule as the boolean setter: nothing is stored while the preferences handle is null.
     */
    public static void setAppIntValue(String key, Integer value) {
        if (null != preferences) {
            preferences.edit().putInt(key, value).commit();
        }
    }

    /**
     * Returns "" both when the handle is null and when the key is missing, so callers cannot tell
     * the two cases apart.
     */
    public static String getAppStringValue(String key) {
        if (null != preferences) {
            if (preferences.contains(key)) {
                return preferences.getString(key, "");
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Same cache-then-asset read as GetLocalAppConfig, always for the SDK config file, but it
     * skips the version check and feeds the text to makeLocalConfigForCrashlytics; both methods
     * share one preferences key, so either one can fill the cache the other reads.
     */
    public static synchronized String GetLocalAppConfigForCrashlytics() {
        BaseUtil.MSDKLogD(TAG, "GetLocalAppConfigForCrashlytics()");
        String content = getContextSetting(FILE_MSDK_APP_CONFIG);
        // 获取缓存配置
        if (!TextUtils.isEmpty(content) && content.length() > 10) {
            BaseUtil.MSDKLogD(TAG, "GetLocalAppConfigForCrashlytics 读取到SP缓存：" + FILE_MSDK_APP_CONFIG);
            makeLocalConfigForCrashlytics(FILE_MSDK_APP_CONFIG, content);
            return content; // 优先取缓存
        }

        InputStream input = null;
        ByteArrayOutputStream output = null;

        try {
            input = BaseUtil.getContext().getResources().getAssets()
                    .open(FILE_MSDK_APP_CONFIG);
            BaseUtil.MSDKLogD(TAG, "GetLocalAppConfigForCrashlytics, fileName: " + FILE_MSDK_APP_CONFIG);
        } catch (Throwable e) {
            BaseUtil.MSDKLogE(TAG, "GetLocalAppConfigForCrashlytics, fileName: " + FILE_MSDK_APP_CONFIG + ", open Throwable: " + e.toString());
        }

        try {
            output = new ByteArrayOutputStream();

            byte buffer[] = new byte[1024];
            int len = 0;

            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
            output.flush();
            content = new String(output.toByteArray(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (null != output) {
            try {
                output.close();
            } catch (Throwable e) {
                BaseUtil.MSDKLogE(TAG, "GetLocalAppConfigForCrashlytics, close, Throwable: " + e.toString());
            }
        }
        if (null != input) {
            try {
                input.close();
            } catch (Throwable e) {
                BaseUtil.MSDKLogE(TAG, "GetLocalAppConfigForCrashlytics, close, Throwable: " + e.toString());
            }
        }


        // The constant is never empty, so only the content test decides whether the text is
        // cached.
        if (!TextUtils.isEmpty(FILE_MSDK_APP_CONFIG) && !TextUtils.isEmpty(content)) {
            // 第一次缓存;
            setAppStringValue(FILE_MSDK_APP_CONFIG, content);
        }
        makeLocalConfigForCrashlytics(FILE_MSDK_APP_CONFIG, content);
        return content;
    }

    /**
     * Parses the "crash" section and forwards each of its entries as a key and string value to
     * initCrashlytics; any other file name, empty text or unparsable JSON does nothing.
     */
    public static void makeLocalConfigForCrashlytics(String fileName, String content) {
        JSONObject jsonConfig;
        if (FILE_MSDK_APP_CONFIG.equals(fileName) && (!TextUtils.isEmpty(content))) {
            try {
                jsonConfig = new JSONObject(content);
            } catch (Exception e) {
                return;
            }
            try {
                JSONObject jsonCrash = jsonConfig.getJSONObject("crash");
                BaseUtil.MSDKLogD(TAG, "jsonCrash:" + jsonCrash.toString());
                // Values are converted with toString, so numbers and booleans arrive at
                // initCrashlytics as their text form; an exception on any entry stops the
                // remaining entries.
                Map<?, ?> crashParams = JsonUtil.jsonToHashMap(jsonCrash);
                Iterator iter = crashParams.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    String key = (String) entry.getKey();
                    String val = entry.getValue().toString();
                    initCrashlytics(key, val);
                }
            } catch (Exception e) {
                BaseUtil.MSDKLogE(TAG, "makeLocalConfigForCrashlytics  error:" + e);
            }
        }
    }
    /**
     * Caches the reflectively obtained crash manager so later calls reuse the same instance
     * instead of looking it up again.
     */
    private static Object crashlyticsManagerObject = null;
    /**
     * Passes one key and value to the crash manager's init(String, String) through reflection, so
     * the SDK works without that module; a missing class or method, or any error it throws, is
     * swallowed.
     */
    public static void initCrashlytics(String key, String val) {
        try {
            Class<?> clazz = Class.forName("com.cynorix.msdk.crashlytics.CrashlyticsManager");
            if (crashlyticsManagerObject == null) {
                // getDeclaredMethod throws rather than returning null when getInstance is absent,
                // so newInstance below is reached only when getInstance exists and returns null.
                Method m = clazz.getDeclaredMethod("getInstance");
                if (m != null) {
                    // getInstance is taken to be static, so the receiver passed to invoke is
                    // ignored.
                    crashlyticsManagerObject = m.invoke(clazz);
                }
                if (crashlyticsManagerObject == null) {
                    crashlyticsManagerObject = clazz.newInstance();
                }
            }
            if (crashlyticsManagerObject != null) {
                // Looked up with getMethod on every call, so init must be public; the instance
                // lookup above happens only once.
                Method setInit = clazz.getMethod("init", new Class[]{String.class, String.class});
                if (setInit != null) {
                    setInit.invoke(crashlyticsManagerObject, key, val);
                }
            }
        } catch (Throwable t) {
        }

    }

    /**
     * Parses the SDK config JSON into the static fields and holder objects; other file names are
     * ignored, so calls for the app info file change nothing here.
     */
    public static void makeLocalConfig(String fileName, String content) {
        JSONObject jsonConfig;

        if (FILE_MSDK_APP_CONFIG.equals(fileName) && (!TextUtils.isEmpty(content))) {

            try {
                jsonConfig = new JSONObject(content);
            } catch (Exception e) {
                BaseUtil.MSDKLogE(TAG, "makeLocalConfig error " + e.toString());
                return;
            }

            // sdk 上报策略，包括心跳间隔、后台超时时间、每次请求发送的最大上报消息数、最大上报消息文件长度和要存储的最大文件长度
            try {
                // Each section sits in its own try so a missing or malformed section leaves the
                // others intact; within this block fields are assigned in order, so if
                // "report_timeout" is missing the heartbeat and background timeout are already
                // updated while the later four keep their previous values.
                JSONObject jsonSection = jsonConfig.getJSONObject("report_strategy");
                config_heartbeat_interval = jsonSection.getInt("online_heartbeat_interval");
                config_background_timeout = jsonSection.getInt("background_timeout");
                config_report_timeout = jsonSection.getInt("report_timeout");
                config_report_batch_num = jsonSection.getInt("report_batch_num");
                config_local_cache_limit = jsonSection.getInt("local_cache_limit");
                config_local_cache_batch_num = jsonSection.getInt("local_cache_batch_num");
            } catch (Exception e) {
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig report_strategy error:" + e);
            }

            // sdk上报地址
            try {
                JSONObject jsonSection = jsonConfig.getJSONObject("report");
                // getString throws when the compact key is absent, which skips the fallback and
                // leaves the host and key unchanged; the fallback runs only when the compact key
                // is present but empty, e.g. "" makes sdk_report_url the host.
                config_report_host = jsonSection.getString("sdk_report_compact_url");
                if (TextUtils.isEmpty(config_report_host)) {
                    config_report_host = jsonSection.getString("sdk_report_url");
                }
                config_report_key = jsonSection.getString("sdk_report_key");
            } catch (Exception e) {
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig report error:" + e);
            }

            // xlog上报策略
            try {
                JSONObject jsonLogStrategy = jsonConfig.getJSONObject("sdk_log_strategy");
                if (jsonLogStrategy != null) {
                    config_enable_sdk_log_report = jsonLogStrategy.getBoolean("enable_sdk_log_report");
                    config_sdk_log_report_max_filesize = jsonLogStrategy.getInt("sdk_log_report_max_filesize");
                    // Persisted so that other readers of the preferences file can see the log
                    // settings; both writes are dropped if the preferences handle is still null.
                    setAppBooleanValue("msdk_xlog_enable_sdk_log_report", config_enable_sdk_log_report);
                    setAppIntValue("msdk_xlog_sdk_log_report_max_filesize", config_sdk_log_report_max_filesize);
                    BaseUtil.MSDKLogD(TAG, "makeLocalConfig jsonLogger"
                            + " config_enable_sdk_log_report=" + config_enable_sdk_log_report
                            + " config_sdk_log_report_max_filesize=" + config_sdk_log_report_max_filesize);
                }

            } catch (Exception e) {
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig sdk_log_strategy error:" + e);
            }

            // sdk 域名解析ip地址
            try {
                JSONObject jsonSection = jsonConfig.getJSONObject("report");
                // The list is replaced before the array is read, so a "report" section without
                // "sdk_report_url_ips" clears the report IPs, while a missing "report" keeps the
                // previous list.
                ipHosts = new ArrayList<IPHost>();
                JSONArray ips = jsonSection.getJSONArray("sdk_report_url_ips");
                if (ips != null && ips.length() > 0) {
                    for (int idx = 0; idx < ips.length(); ++idx) {
                        JSONObject item = ips.getJSONObject(idx);
                        String ip = item.getString("ip");
                        String host = item.getString("host");
                        ipHosts.add(new IPHost(ip, host));
                    }
                }


            } catch (Exception e) {
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig sdk_report_url_ips error:" + e);
            }

            // domain
            try {
                // The holder is replaced only after the domain and every IP entry have parsed, so
                // one bad entry keeps the previous domain config.
                JSONObject jsonSection = jsonConfig.getJSONObject("domain_ip");
                String domain = jsonSection.getString("domain");
                ArrayList<IPHost> ips = new ArrayList<IPHost>();
                JSONArray ipsjson = jsonSection.getJSONArray("ips");
                if (ipsjson != null && ipsjson.length() > 0) {
                    for (int idx = 0; idx < ipsjson.length(); ++idx) {
                        JSONObject item = ipsjson.getJSONObject(idx);
                        String ip = item.getString("ip");
                        String host = item.getString("host");
                        ips.add(new IPHost(ip, host));
                    }
                }
                domainIPConfig = new DomainIPConfig();
                domainIPConfig.setDomain(domain);
                domainIPConfig.setIPs(ips);
            } catch (Exception e) {
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig domain_ip error:" + e);
            }

            // AIHelp
            try {
                JSONObject jsonSection = jsonConfig.getJSONObject("ai_help");
                // The holder is assigned before its fields are read, so a missing key such as
                // "app_id" leaves a new config with only the earlier fields set.
                aiHelpConfig = new AIHelpConfig();
                aiHelpConfig.setAIHelpAppKey(jsonSection.getString("app_key"));
                aiHelpConfig.setAIHelpAppDomain(jsonSection.getString("app_domain"));
                aiHelpConfig.setAIHelpAppID(jsonSection.getString("app_id"));

                BaseUtil.MSDKLogD(TAG, "makeLocalConfig aihelp:" + aiHelpConfig.toString());
            } catch (Exception e) {
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig aihelp error:" + e);
            }

            // TikTok 登陆信息
            try {
                JSONObject jsonSection = jsonConfig.getJSONObject("login");
                JSONObject jsonTikTok = jsonSection.getJSONObject("tiktok");
                String key = jsonTikTok.getString("client_key");
                String url = jsonTikTok.getString("redirect_uri");
                // TikTok, Discord and log validator configs are reset to null on any parse
                // failure, so getters report them as absent rather than stale.
                tikTokConfig = new TikTokConfig(key, url);
            } catch (Exception e) {
                tikTokConfig = null;
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig tiktok error:" + e);
            }

            // discord 登陆信息
            try {
                JSONObject jsonSection = jsonConfig.getJSONObject("login");
                JSONObject jsonDiscord = jsonSection.getJSONObject("discord");
                String uri = jsonDiscord.getString("auth_uri");
                discordConfig = new DiscordConfig(uri);
            } catch (Exception e) {
                discordConfig = null;
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig discordConfig error:" + e);
            }

            // log_validator_strategy 信息
            try {
                JSONObject jsonSection = jsonConfig.getJSONObject("log_validator_strategy");
                boolean enable = jsonSection.getBoolean("enable_log_validator");
                String log_validator_url = jsonSection.getString("log_validator_url");
                String secret_key = jsonSection.getString("secret_key");
                awsLogConfig = new AwsLogConfig(enable, log_validator_url, secret_key);
            } catch (Throwable e) {
                awsLogConfig = null;
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig awsLog error" + e.getMessage());
            }

            // disable_event
            try {
                JSONObject jsonSection = jsonConfig.getJSONObject("report");
                // A fresh list replaces the old one before the array is read, so a "report"
                // section without "disable_event" leaves an empty list.
                config_report_disable_events = new ArrayList<String>();
                JSONArray strings = jsonSection.getJSONArray("disable_event");
                if (strings != null && strings.length() > 0) {
                    for (int idx = 0; idx < strings.length(); ++idx) {
                        String item = strings.getString(idx);
                        config_report_disable_events.add(item);
                    }
                }
            } catch (Throwable e) {
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig disable_events error" + e.getMessage());
            }

            // ab 实验搜集数据配置
            try {
                JSONObject jsonSection = jsonConfig.getJSONObject("ab_info");
                // As with AIHelp, the new object is visible before its fields are set, and a
                // missing key leaves it partly filled; unlike configActionImmediately this path
                // does not reset it to null.
                abTestConfig = new ABTestConfig();
                abTestConfig.setAbtID(jsonSection.getInt("eid"));
                abTestConfig.setAbtSubID(jsonSection.getString("subid"));
                abTestConfig.setAbtStatus(jsonSection.getInt("status"));
                abTestConfig.setAbtStartTime(jsonSection.getInt("st"));
                abTestConfig.setAbtDays(jsonSection.getInt("days"));
                abTestConfig.setAbtEndTime(jsonSection.getInt("et"));
            } catch (Throwable e) {
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig ab_info error" + e.getMessage());
            }

            // 竞速配置信息
            try {
                JSONObject jsonSection = jsonConfig.getJSONObject("parallel_request");
                // Version and timing are set before the target list is read, so a failure inside
                // "list" leaves a config whose targets are not set; isEnableParallelRequest then
                // depends on how isValid treats that state.
                parallelRequestConfig = new ParallelRequestConfig();
                parallelRequestConfig.setParallelVersion(jsonSection.getString("version"));
                JSONObject jsonPolicy = jsonSection.getJSONObject("policy");
                parallelRequestConfig.setParallelIntervalTime(jsonPolicy.getInt("interval_time"));
                parallelRequestConfig.setParallelHeartBeatTime(jsonPolicy.getInt("heartbeat_time"));

                JSONArray target_list = jsonPolicy.getJSONArray("list");
                ArrayList<ParallelTarget> parallelTargets = new ArrayList<ParallelTarget>();
                if (target_list != null && target_list.length() > 0) {
                    for (int idx = 0; idx < target_list.length(); ++idx) {
                        JSONObject itemJsonObject = target_list.getJSONObject(idx);
                        String host = itemJsonObject.getString("host");
                        String type = itemJsonObject.getString("type");

                        ArrayList<String> urlTargets = new ArrayList<String>();
                        JSONArray url_array = itemJsonObject.getJSONArray("target");
                        if (url_array != null && url_array.length() > 0) {
                            for (int item = 0; item < url_array.length(); ++item) {
                                urlTargets.add(url_array.getString(item));
                            }
                        }
                        parallelTargets.add(new ParallelTarget(host, urlTargets, type));
                    }
                }
                parallelRequestConfig.setParallelTargets(parallelTargets);
            } catch (Throwable e) {
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig parallel_request error" + e.getMessage());
            }
        }
    }

    /**
     * Picks a report IP by current time modulo the list size, spreading calls across entries; e.g.
     * with three hosts and a time ending in 1001 ms, 1001 % 3 = 2 selects the third host. Returns
     * null when the list is null or empty.
     */
    public static IPHost getIPHostForReport() {
        try {
            if (ipHosts != null && ipHosts.size() > 0) {
                return ipHosts.get((int) (System.currentTimeMillis() % ipHosts.size()));
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static AIHelpConfig getAiHelpConfig() {
        return aiHelpConfig;
    }

    public static TikTokConfig getTikTokConfig() {
        return tikTokConfig;
    }

    public static DomainIPConfig getDomainIPConfig() {
        return domainIPConfig;
    }

    public static DiscordConfig getDiscordConfig() {
        return discordConfig;
    }

    public static AwsLogConfig getAwsLogConfig() {
        return awsLogConfig;
    }

    public static ABTestConfig getAbTestConfig() {
        return abTestConfig;
    }

    public static ParallelRequestConfig getParallelRequestConfig() {
        return parallelRequestConfig;
    }

    /**
     * True only when a parallel request section has been parsed and the holder reports itself
     * valid.
     */
    public static boolean isEnableParallelRequest() {
        return (parallelRequestConfig != null && parallelRequestConfig.isValid());
    }

    /**
     * Returned as text because callers receive the timeout as a string; the value is the number of
     * seconds-style units held in config_background_timeout, 300 by default.
     */
    public static String getBackgroundTimeout() {
        return String.valueOf(config_background_timeout);
    }

    /**
     * Goes through the full cached read path, so it also runs the version check and refreshes the
     * static fields from the SDK config.
     */
    public static String getMSDKAppConfig() {
        return GetLocalAppConfig(FILE_MSDK_APP_CONFIG);
    }

    /**
     * Reads "environment" from the app info file and sets isEvnProd only for the exact string
     * "prod"; a missing key gives null and a non-production result, and a non-string value throws
     * a ClassCastException that the catch swallows, leaving earlier state untouched.
     */
    public static void checkMSDKEnvironment() {
        try {
            String environment = (String) AppConfigManager.getAppConfig("environment");
            if ("prod" .equals(environment)) {
                isEvnProd = true;
            } else {
                isEvnProd = false;
            }
            //sdk线上版关闭日志输出
            BaseUtil.setShowLog(!isEvnProd);
            Log.w(TAG, "Environment is " + environment);
        } catch (Exception e) {}
    }

    /**
     * On first call, compares the stored app version with the current one and
     * clears the cached config files when the app version has changed.
     */
    public static void checkNewVersionOfPackage() {
        // Cleared before the work so that repeated or re-entrant calls skip the check even if it
        // fails partway.
        if (isFirstLunch) {
            isFirstLunch = false;
            Context context = BaseUtil.getContext();
            try {
                preferences = context.getSharedPreferences("MSDK_APP_CONFIG_SHARED_PREFERENCE", Context.MODE_MULTI_PROCESS);
            } catch (Exception e) {
                BaseUtil.MSDKLogD(TAG, "checkNewVersionOfPackage:" + e);
            }
            // On a fresh install nothing is stored, so "" differs from any real versionName and
            // the caches are blanked and the version recorded.
            String appVersion = getAppStringValue(KEY_APP_VERSION);
            String currentVersion = getAppVersionName();
            BaseUtil.MSDKLogD(TAG, "First Lunch Check Version");
            // E.g. stored "2.3.0" and current "2.4.0" differ, so both cached files are set to ""
            // (which the length check treats as absent) and "2.4.0" is stored for the next launch.
            if (!appVersion.equals(currentVersion)) {
                setAppStringValue(CONFIG_FILE_NAME, "");
                setAppStringValue(FILE_MSDK_APP_CONFIG, "");
                setAppStringValue(KEY_APP_VERSION, currentVersion);
                BaseUtil.MSDKLogD(TAG, "Now Is New Version");
            } else {
                BaseUtil.MSDKLogD(TAG, "Now Is Same Version");
            }
        }
    }

    /**
     * Returns the versionName from the package manager, or "" when the package lookup fails.
     */
    public static String getAppVersionName() {
        String versionName = "";
        Context context = BaseUtil.getContext();
        try {
            PackageInfo packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            BaseUtil.MSDKLogE(TAG, e.getMessage());
        }
        return versionName;
    }

    /**
     * Re-applies selected sections of the cached SDK config without reading assets or re-running
     * makeLocalConfig; it returns early when no usable cache exists.
     */
    public static void configActionImmediately() {
        BaseUtil.MSDKLogD(TAG, "configActionImmediately " + FILE_MSDK_APP_CONFIG + "立即生效！");
        // 获取缓存配置
        String content = getContextSetting(FILE_MSDK_APP_CONFIG);
        // Same ten-character threshold as the read paths, so a cache blanked by the version check
        // applies nothing.
        if (!TextUtils.isEmpty(content) && content.length() > 10) {
            BaseUtil.MSDKLogD(TAG, "configActionImmediately 读取成功");
        } else {
            return;
        }
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(content);
        } catch (Exception e) {
            return;
        }

        // disable_event
        try {
            JSONObject jsonSection = jsonObject.getJSONObject("report");
            config_report_disable_events = new ArrayList<String>();
            JSONArray strings = jsonSection.getJSONArray("disable_event");
            if (strings != null && strings.length() > 0) {
                for (int idx = 0; idx < strings.length(); ++idx) {
                    String item = strings.getString(idx);
                    config_report_disable_events.add(item);
                }
            }
            BaseUtil.MSDKLogD(TAG, "configActionImmediately disable_event 配置生效成功!");
        } catch (Throwable e) {
            BaseUtil.MSDKLogD(TAG, "configActionImmediately disable_event 配置生效失败!" + e.getMessage());
        }

        // Only four report strategy values are refreshed here; the heartbeat interval and local
        // cache limit keep what makeLocalConfig set.
        try {
            JSONObject jsonSection = jsonObject.getJSONObject("report_strategy");
            config_background_timeout = jsonSection.getInt("background_timeout");
            config_report_timeout = jsonSection.getInt("report_timeout");
            config_report_batch_num = jsonSection.getInt("report_batch_num");
            config_local_cache_batch_num = jsonSection.getInt("local_cache_batch_num");
            BaseUtil.MSDKLogD(TAG, "configActionImmediately background_timeout: " + config_background_timeout);
            BaseUtil.MSDKLogD(TAG, "configActionImmediately report_timeout " + config_report_timeout);
            BaseUtil.MSDKLogD(TAG, "configActionImmediately report_batch_num " + config_report_batch_num);
            BaseUtil.MSDKLogD(TAG, "configActionImmediately local_cache_batch_num  " + config_local_cache_batch_num);
        } catch (Exception e) {
            BaseUtil.MSDKLogD(TAG, "makeLocalConfig report_strategy error:" + e);
        }

        try {
            // Passes the raw "event" section as JSON text to the native layer; a missing section
            // throws and is logged.
            nativeSetConfigEvent(jsonObject.getJSONObject("event").toString());
            BaseUtil.MSDKLogD(TAG, "configActionImmediately event nativeSetConfigEvent ");
        } catch (Exception e) {
            BaseUtil.MSDKLogD(TAG, "makeLocalConfig event error:" + e);
        }

        try {
            JSONObject jsonSection = jsonObject.getJSONObject("ab_info");
            abTestConfig = new ABTestConfig();
            abTestConfig.setAbtID(jsonSection.getInt("eid"));
            abTestConfig.setAbtSubID(jsonSection.getString("subid"));
            abTestConfig.setAbtStatus(jsonSection.getInt("status"));
            abTestConfig.setAbtStartTime(jsonSection.getInt("st"));
            abTestConfig.setAbtDays(jsonSection.getInt("days"));
            abTestConfig.setAbtEndTime(jsonSection.getInt("et"));
        } catch (Throwable e) {
            // Here a failed ab_info parse clears the holder, so getAbTestConfig returns null
            // instead of a partly filled object.
            abTestConfig = null;
            BaseUtil.MSDKLogD(TAG, "makeLocalConfig ab_info error" + e.getMessage());
        }
    }

    // 当前SDK version
    public static String getMSDKSDKVersion() {
        // Fixed at build time and independent of any config file or the host app's version.
        return SDK_VERSION;
    }

    // 设置主要的配置
    private static native void nativeSetConfigEvent(String jsonString);
}
