/*
 * Collects analytics events, stores them in a local database and posts them in batches to a report
 * endpoint built from app config. trackEvent and trackEvent2 filter an event on the caller's
 * thread. On the cached thread pool they wrap it as JSON with user info read by reflection and
 * insert it, and the insert callback counts rows and calls notifyReport and checkMax at
 * report_batch_num. notifyReport and reUploadData fetch stored rows, add device and app fields,
 * and pass the JSON array with its rows to sendReport, whose network callbacks either mark rows
 * sent and delete them or reset them. init must run before events are tracked, since it creates
 * the database helper and the executor.
 */
package com.cynorix.msdk.core.datareport;

import static com.cynorix.msdk.core.util.BaseUtil.MSDKLogD;
import static com.cynorix.msdk.core.util.BaseUtil.MSDKLogE;
import static com.cynorix.msdk.core.util.BaseUtil.MSDKLogW;

import android.text.TextUtils;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.datareport.database.MSDKDatabaseHelper;
import com.cynorix.msdk.core.datareport.database.ReportEvent;
import com.cynorix.msdk.core.datareport.database.callbacks.MSDKDatabaseCallback;
import com.cynorix.msdk.core.network.Callback;
import com.cynorix.msdk.core.network.NetworkManager;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.cynorix.msdk.core.trace.MSDKTrace;
import com.cynorix.msdk.core.xlog.XLogger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance exists, created by the nested holder on the first getInstance call. Batch counters
 * and settings live on it, while isSending and the attribution cache are static.
 */
public class DataReportManager {

    private static final String TAG = "DataReportManager";
    /**
     * Key under which processSendData logs a failed regrouping to XLogger.
     */
    private static final String MSDK_DATA_REPORT_ERROR = "msdk_data_report_error";
    /**
     * Key passed to trackAttribution, with the error message, when a report request fails.
     */
    public static final String MSDK_CURL_ERROR = "msdk_curl_error";
    public static final String MSDK_CURL_COUNT = "msdk_curl_count";
    /**
     * Static, so it is shared by every caller. reUploadData skips while it is true; the sendReport
     * callbacks, or a send without host or key, reset it to false.
     */
    private static boolean isSending = false;

    /**
     * init overwrites this from AppConfigManager. A value of 0 or less makes every insert flush,
     * since the count is at least 1 after its increment.
     */
    private int report_batch_num = 5;  //database -> network num
    /**
     * Zero or below turns off the trim in checkMax. At 200, a cache of 200 rows or more calls
     * deleteHalfEvents with 100.
     */
    private int local_cache_limit = 200; //database max num
    /**
     * Passed as the fetch size to getLocalCache by reUploadData.
     */
    private int local_cache_batch_num = 50; //get ready send num
    /**
     * Counts inserts since the last flush. trackEvent increments it in the insert callback, and
     * notifyReport() takes it as the fetch size and resets it to 0 before the query.
     */
    private volatile int currentBatchNum = 0;
    private ExecutorService dataReportTask;
    /**
     * Built in init from host and key; getSendUrl and setSendUrl overwrite it, and sendReport
     * posts to it as it stands.
     */
    private String sendUrl;
    private MSDKDatabaseHelper databaseHelper;
    /**
     * Read and set only in this constructor, which runs once, so both trace calls there always
     * run.
     */
    private boolean isInited = false;
    /**
     * When false, trackEvent and trackEvent2 drop any name listed in preEvents.
     */
    private boolean enablePreEvent = true;
    /**
     * Holder idiom: the JVM creates INSTANCE once, thread-safely, when getInstance first touches
     * this class.
     */
    private static class DataReportManagerHolder {
        private static DataReportManager INSTANCE = new DataReportManager();
    }

    /**
     * Maps each name in eventParamsList to an empty string; only its keys are read, by
     * processSendData, to tell per-event fields from shared ones.
     */
    private HashMap<String, String> eventParams;
    /**
     * processEvent reads these names by index, so reordering the array changes the JSON keys it
     * writes.
     */
    private String[] eventParamsList = new String[]{
            "event", "event_desc", "event_time", "event_uuid", "session_uuid", "client_version", "account_id", "role_id", "zone_id", "level",
            "user_create_time", "current_diamond", "game_language", "network_type", "carrier", "idfa", "idfv", "gps_adid", "gps_asid",
            "android_id", "did", "drm_id", "block_id", "client_ext"
    };

    /**
     * Event names that trackEvent and trackEvent2 drop after setPreEventsEnable(false).
     */
    private String[] preEvents = new String[]{
            "__install_event__", "__launch_event__", "__exit_event__", "__online_time__", "__get_configuration_event__", "__account_login_event__", "__account_cancellation_event__",
            "__account_switch_event__", "__account_bind_event__", "__account_unbind_event__", "__adjust_callback__", "__push_off_notification__", "__push_click__", "__purchase_event__"
    };

    /**
     * trackEvent sends these as soon as they are stored, and the private notifyReport leaves their
     * content out of batch payloads.
     */
    private String[] eventsReportImmediately = new String[] {
            "__install_event__", "__launch_event__"
    };

    private final List<String> preEventsList = Arrays.asList(preEvents);
    private final List<String> immediatelyReportEvents = Arrays.asList(eventsReportImmediately);

    /**
     * Cached target for getUserInfo's reflective calls, resolved on first use and kept after.
     */
    private Object getUserInfoObject = null;

    /**
     * Private so the only instance comes from the holder; its setup is timed between startTrace
     * and endTrace under one label.
     */
    private DataReportManager() {
        if (!isInited) {
            MSDKTrace.getInstance().startTrace("MSDKInitDR");
        }

        eventParams = new HashMap<>();
        for (int i = 0; i < eventParamsList.length; i++) {
            eventParams.put(eventParamsList[i], "");
        }

        if (!isInited) {
            isInited = true;
            MSDKTrace.getInstance().endTrace("MSDKInitDR", true);
        }
    }

    public void init() {
        MSDKLogD(TAG, "DataReportManager:init()");
        // Its return value is discarded; the config_* fields are read only after it runs.
        AppConfigManager.getMSDKAppConfig();
        databaseHelper = new MSDKDatabaseHelper(5);
        // Config values replace the defaults from the field initializers.
        report_batch_num = AppConfigManager.config_report_batch_num;
        local_cache_limit = AppConfigManager.config_local_cache_limit;
        local_cache_batch_num = AppConfigManager.config_local_cache_batch_num;
        // Built even when host or key is empty; sendReport checks those fields itself before
        // posting.
        sendUrl = AppConfigManager.config_report_host + "?token=" + AppConfigManager.config_report_key;
        // Runs on the new helper before any event can be inserted, as the executor is created only
        // after this.
        databaseHelper.updatePending();
        // Until this runs, dataReportTask is null, so trackEvent throws inside its try and the
        // event is dropped with a log.
        dataReportTask = Executors.newCachedThreadPool();
    }

    /**
     * Rebuilds the URL from config when both host and key are set, replacing any value from
     * setSendUrl. Otherwise it returns the last stored value, which is null before init or
     * setSendUrl.
     */
    public String getSendUrl() {
        if (!TextUtils.isEmpty(AppConfigManager.config_report_host) && !TextUtils.isEmpty(AppConfigManager.config_report_key)) {
            sendUrl = AppConfigManager.config_report_host + "?token=" + AppConfigManager.config_report_key;
        }
        return sendUrl;
    }

    public static DataReportManager getInstance() {
        return DataReportManager.DataReportManagerHolder.INSTANCE;
    }

    /**
     * The value holds until init or getSendUrl rebuilds it from a complete config.
     */
    public void setSendUrl(String url) {
        MSDKLogD(TAG, "setSendUrl: " + url);
        sendUrl = url;
    }

    /**
     * Only logs the data; nothing is stored or sent.
     */
    public void setSendData(String data) {
        MSDKLogD(TAG, "setSendData: " + data);
    }

    public void setPreEventsEnable(boolean enable) {
        enablePreEvent = enable;
    }

    /**
     * A Throwable raised while filtering, or by the null executor before init, is caught and
     * logged here. Failures inside the queued task are not caught by this try.
     */
    public void trackEvent(String event, String content) {
        try {

            if (!enablePreEvent && preEventsList.contains(event)) {
                return;
            }

            // Blacklist from app config; a null or empty list lets every event through.
            if (AppConfigManager.config_report_disable_events != null &&
                    AppConfigManager.config_report_disable_events.size() > 0 &&
                    AppConfigManager.config_report_disable_events.contains(event)) {
                MSDKLogD(TAG, "dataReport event in black list:" + event);
                return;
            }

            dataReportTask.execute(() -> {
                MSDKLogD(TAG, "trackEvent: " + event + "current num:" + currentBatchNum);
                ReportEvent reportEvent = new ReportEvent();
                reportEvent.eventTime = System.currentTimeMillis();
                reportEvent.traceId = ShareDeviceUtils.getInstance().GetClientRandomId();
                // Content is size-checked before it becomes event_desc; a failed JSON build stores
                // an empty string.
                reportEvent.eventContent = processEvent(event, checkValidReportContent(content));
                // New rows start at 0. notifyReport(list) and reUploadData set 2 while a batch is
                // out, and a successful send sets 1.
                reportEvent.upload = 0;
                // The callback receives the id of the new row.
                databaseHelper.insertEvent(reportEvent, id -> {
                    if (immediatelyReportEvents.contains(event)) {
                        // The id ties the object to its stored row, so the updates made by
                        // reportImmediately and sendReport reach that row.
                        reportEvent.id = id;
                        reportImmediately(reportEvent);
                    }
                    // Immediate events still count toward the batch. With report_batch_num 5, the
                    // fifth insert brings the count to 5 and triggers notifyReport and checkMax.
                    currentBatchNum += 1;
                    if (currentBatchNum >= report_batch_num) {
                        notifyReport();
                        checkMax();
                    }
                });
            });

        } catch (Throwable t){
            MSDKLogD(TAG, "dataReport trackEvent error:" + t);
        }
    }

    public static boolean isSupportTrackEventChars() {
        return true;
    }

    /**
     * Same filtering and storing as trackEvent, with content given as a char array. Here immediate
     * events are not sent on insert; they are only counted toward the batch.
     */
    public void trackEvent2(String event, char[] content) {
        try {
            if (!enablePreEvent && preEventsList.contains(event)) {
                return;
            }

            if (AppConfigManager.config_report_disable_events != null &&
                    AppConfigManager.config_report_disable_events.size() > 0 &&
                    AppConfigManager.config_report_disable_events.contains(event)) {
                MSDKLogD(TAG, "dataReport event in black list:" + event);
                return;
            }

            dataReportTask.execute(() -> {
                MSDKLogD(TAG, "trackEvent: " + event + "current num:" + currentBatchNum);
                ReportEvent reportEvent = new ReportEvent();
                reportEvent.eventTime = System.currentTimeMillis();
                reportEvent.traceId = ShareDeviceUtils.getInstance().GetClientRandomId();
                // String.valueOf(char[]) builds a new string from the array's chars.
                reportEvent.eventContent = processEvent(event, checkValidReportContent(String.valueOf(content)));
                reportEvent.upload = 0;
                databaseHelper.insertEvent(reportEvent, id -> {
                    currentBatchNum += 1;
                    if (currentBatchNum >= report_batch_num) {
                        notifyReport();
                        checkMax();
                    }
                });
            });
        } catch (Throwable t) {
            MSDKLogD(TAG, "dataReport trackEvent2 error:" + t);
        }
    }

    /**
     * Null or empty becomes "". A string of 5120 chars or more is replaced by a notice with its
     * length, so 6000 chars gives "Data Length Out Of Limit 6000", while 5119 chars pass
     * unchanged.
     */
    public String checkValidReportContent(String dataContent) {
        if (TextUtils.isEmpty(dataContent)) {
            return "";
        }
        if (dataContent.length() >= 5 * 1024) {
            return "Data Length Out Of Limit " + dataContent.length();
        }
        return dataContent;
    }

    /**
     * Sends whatever count has built up since the last flush; with a count of 0, the fetch size
     * passed to the helper is 0.
     */
    public void flushRecords() {
        notifyReport();
    }

    /**
     * Builds the per-event JSON from the name, description, time, ids and user fields read through
     * getUserInfo; index 5, client_version, is left to addCommonParams. On a JSON error it returns
     * "", which later parsing rejects, so notifyReport keeps that row out of the batch.
     */
    private String processEvent(String event, String content) {

        String eventResult = "";
        try {
            JSONObject eventJson = new JSONObject();
            eventJson.put(eventParamsList[0], event);
            eventJson.put(eventParamsList[1], content);
            eventJson.put(eventParamsList[2], System.currentTimeMillis());
            eventJson.put(eventParamsList[3], ShareDeviceUtils.getInstance().GetClientRandomId());
            // install_uuid is not in eventParamsList, so processSendData moves it into the common
            // block.
            eventJson.put("install_uuid", nativeGetInstallUUid());
            eventJson.put(eventParamsList[4], ShareDeviceUtils.getInstance().GetClientRandomId());
            // Each key maps to a getter on the user-info class, e.g. "AccountId" calls
            // getAccountId(); any failure yields "".
            eventJson.put(eventParamsList[6], getUserInfo("AccountId"));
            eventJson.put(eventParamsList[7], getUserInfo("RoleId"));
            eventJson.put(eventParamsList[8], getUserInfo("ZoneId"));
            eventJson.put(eventParamsList[9], getUserInfo("Level"));
            eventJson.put(eventParamsList[10], getUserInfo("UserCreateTime"));
            eventJson.put(eventParamsList[11], getUserInfo("CurrentDiamond"));
            eventJson.put(eventParamsList[12], getUserInfo("GameLanguage"));

            eventResult = eventJson.toString();
            MSDKLogD(TAG, "processEvent: " + eventResult);
        } catch (Exception e) {
            MSDKLogE(TAG, "processEvent: " + e);
        }
        return eventResult;
    }

    /**
     * Adds device, app and OS fields to one stored event at send time, so they reflect the device
     * state when sent, not when tracked. If the proxy or root status is not an integer, parseInt
     * throws and the method returns "". The caller's JSONObject then throws, and the row is left
     * unsent.
     */
    private String addCommonParams(String eventData) {
        String result = "";

        try {
            JSONObject eventJson = new JSONObject(eventData);
            eventJson.put("zone_offset", ShareDeviceUtils.getInstance().GetZoneOffset());
            // client_version is read at send time, not at track time.
            eventJson.put("client_version", getUserInfo("ClientVersion"));
            eventJson.put("proxy_type", Integer.parseInt(ShareDeviceUtils.getInstance().GetProxyStatus()));
            eventJson.put("oaid", ShareDeviceUtils.getInstance().GetOaid());
            eventJson.put("drm_id", ShareDeviceUtils.getInstance().GetDrmId());
            eventJson.put("did", nativeGetDid());
            eventJson.put("os", ShareDeviceUtils.getInstance().GetOs());
            eventJson.put("os_version", ShareDeviceUtils.getInstance().GetOsVersion());
            eventJson.put("system_language", ShareDeviceUtils.getInstance().GetSystemLanguage());
            eventJson.put("manufacturer", ShareDeviceUtils.getInstance().GetManufacture());
            eventJson.put("brand", ShareDeviceUtils.getInstance().GetBrand());
            eventJson.put("model", ShareDeviceUtils.getInstance().GetDeviceModel());
            eventJson.put("screen_height", ShareDeviceUtils.getInstance().GetScreenHeight());
            eventJson.put("screen_width", ShareDeviceUtils.getInstance().GetScreenWidth());
            eventJson.put("system_memory", ShareDeviceUtils.getInstance().GetSystemMemory());
            eventJson.put("system_disk", ShareDeviceUtils.getInstance().GetSystemDisk());
            eventJson.put("cpu_type", ShareDeviceUtils.getInstance().GetCpuType());
            eventJson.put("cpu_cores", ShareDeviceUtils.getInstance().GetCpuCores());
            eventJson.put("network_type", ShareDeviceUtils.getInstance().GetNetworkType());
            eventJson.put("carrier", ShareDeviceUtils.getInstance().GetCarrier());
            eventJson.put("android_id", ShareDeviceUtils.getInstance().GetAndroidId());
            eventJson.put("gps_adid", ShareDeviceUtils.getInstance().GetGoogleAdId());
            eventJson.put("gps_asid", ShareDeviceUtils.getInstance().GetGoogleAsId());
            eventJson.put("is_emulator", ShareDeviceUtils.getInstance().GetEmulatorType());
            eventJson.put("app_id", AppConfigManager.getAppConfig("app_id"));
            eventJson.put("app_name", AppConfigManager.getAppConfig("app_name"));
            eventJson.put("sdk_version", AppConfigManager.getMSDKSDKVersion());
            eventJson.put("store", AppConfigManager.getAppConfig("store"));
            eventJson.put("app_name", AppConfigManager.getAppConfig("app_name"));
            eventJson.put("block_id", "");
            eventJson.put("is_root", Integer.parseInt(ShareDeviceUtils.getInstance().GetIsRoot()));
            eventJson.put("firebase_instance_id", ShareDeviceUtils.getInstance().GetFirebaseId());
            eventJson.put("app_version", ShareDeviceUtils.getInstance().GetAppVersion());
            eventJson.put("package_name", ShareDeviceUtils.getInstance().GetPackageName());
            eventJson.put("client_ext", ShareDeviceUtils.getInstance().GetClientExtJsonObject());
            eventJson.put("hardware_info", "{}");

            result = eventJson.toString();
            MSDKLogD(TAG, "addCommonParams: " + result);
        } catch (Exception e) {
            MSDKLogE(TAG, "addCommonParams: " + e);
        }
        return result;
    }

    /**
     * Does nothing while databaseHelper is null, as before init.
     */
    private void notifyReport() {
        if (databaseHelper == null) {
            return;
        }
        // Fetches as many rows as were counted since the last flush. The count is taken and reset
        // before the query, so events stored meanwhile stay counted for the next flush.
        int count = currentBatchNum;
        currentBatchNum = 0;
        // The callback runs when the query finishes; an empty result sends nothing.
        databaseHelper.findEvent(count, events -> {
            if (events.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                List<ReportEvent> unsent = new ArrayList<>();
                for (ReportEvent event : events) {
                    try {
                        JSONObject eventData = new JSONObject(event.eventContent);
                        String eventName = eventData.getString("event");
                        // Immediate events were already posted by reportImmediately, so their
                        // content is skipped here. Their rows stay in events, and sendReport's
                        // answer updates them too.
                        if (!immediatelyReportEvents.contains(eventName)) {
                            // The string returned by addCommonParams is parsed again so that the
                            // array holds an object, not a quoted string.
                            jsonArray.put(new JSONObject(addCommonParams(event.eventContent)));
                        }
                        MSDKLogD(TAG, "onQueryFinish: " + jsonArray.length() + "==========" + jsonArray.toString());
                    } catch (Throwable t) {
                        unsent.add(event);
                    }
                }
                // A row left out of the payload stays cached: the send's answer must not mark it.
                events.removeAll(unsent);
                sendReport(jsonArray.toString(), events);
            }
        });
    }

    /**
     * Sends a given list, such as the one from reUploadData, synchronized with sendReport on this
     * instance. Each row that builds is marked 2 in the database before the send; rows that fail
     * to build leave the list and keep their state.
     */
    public synchronized void notifyReport(List<ReportEvent> events) {
        if (databaseHelper == null) {
            return;
        }
        if (events != null && events.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            List<ReportEvent> unsent = new ArrayList<>();
            for (ReportEvent event : events) {
                try {
                    jsonArray.put(new JSONObject(addCommonParams(event.eventContent)));
                    MSDKLogD(TAG, "onQueryFinish: " + jsonArray.toString());
                    event.upload = 2;
                    databaseHelper.updateEvent(event, result -> {
                    });
                } catch (Throwable t) {
                    unsent.add(event);
                }
            }
            events.removeAll(unsent);
            sendReport(jsonArray.toString(), events);
        }
    }

    /**
     * Posts one event right after its insert as a one-element batch, without waiting for the batch
     * count. The row is updated with its current state, still 0, before the send.
     */
    private void reportImmediately(ReportEvent event) {
        JSONArray jsonArray = new JSONArray();
        List<ReportEvent> temp = new ArrayList<>();
        temp.add(event);
        try {
            jsonArray.put(new JSONObject(addCommonParams(addCommonParams(event.eventContent))));
            MSDKLogD(TAG, "onQueryFinish: " + jsonArray.toString());
            databaseHelper.updateEvent(event, result -> {
            });
        } catch (Throwable t){}
        sendReport(jsonArray.toString(), temp);
    }

    /**
     * Asks for the stored row count; at or above local_cache_limit it calls deleteHalfEvents with
     * half the limit. Both 200 and 201 give 100, by integer division, and a limit of 0 or less
     * skips the trim.
     */
    private void checkMax() {
        if (databaseHelper != null) {
            databaseHelper.getEventSize(eventSize -> {
                if (local_cache_limit > 0) {
                    if (local_cache_limit <= eventSize) {
                        databaseHelper.deleteHalfEvents(local_cache_limit / 2);
                        MSDKLogD(TAG, "DataReport checkMax() deleteEvent success eventSize=" + eventSize);
                    }
                }
            });
        }
    }

    /**
     * Posts a JSON array and settles the given rows from the network callback. Success marks each
     * row 1 and deletes it, while failure resets each to 0 and reports msdk_curl_error through
     * trackAttribution. A null list returns before isSending is set.
     */
    public synchronized void sendReport(final String data, final List<ReportEvent> events) {

        if (events == null) {
            return;
        }

        MSDKLogD(TAG, "sendReport: " + data + "eventSize=" + events.size());
        isSending = true;
        // With host or key missing, nothing is posted and the rows are left as they are.
        if (TextUtils.isEmpty(AppConfigManager.config_report_host) || TextUtils.isEmpty(AppConfigManager.config_report_key)) {
            MSDKLogD(TAG, "sendReport failed url：" + sendUrl);
            XLogger.d("run_time_error", "report config load error");
            isSending = false;
            return;
        } else {
            String postData = data;
            // URLs containing "compact" get the array regrouped by processSendData into one common
            // object plus trimmed events.
            if (!TextUtils.isEmpty(sendUrl) && sendUrl.contains("compact")) { //压缩参数
                postData = processSendData(postData);
            }
            NetworkManager.getInstance().requestDataReport(postData, sendUrl, "", new Callback() {
                @Override
                public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
                    MSDKLogD(TAG, "onSuccess: " + msg);
                    // Cleared first, so reUploadData is no longer blocked.
                    isSending = false;
                    if (databaseHelper != null) {
                        for (ReportEvent event : events) {
                            // Each row is marked 1, then a delete is requested for it through the
                            // helper.
                            event.upload = 1;
                            databaseHelper.updateEvent(event, result -> MSDKLogD(TAG, "onUpdateFinished:" + event.traceId));
                            databaseHelper.deleteEvent(event, () -> {});
                        }
                    }
                }

                @Override
                public void onFailed(int code, String msg, String reqId, String traceParent) {
                    MSDKLogW(TAG, "onFailed: " + msg);
                    if (databaseHelper != null) {
                        for (ReportEvent event : events) {
                            // Back to 0, the state a newly inserted row has.
                            event.upload = 0;
                            databaseHelper.updateEvent(event, result -> MSDKLogD(TAG, "onUpdateFinished:" + event.traceId));
                        }
                    }
                    isSending = false;
                    XLogger.d("run_time_error", "send report error:traceParent=" + traceParent + ",reqId=" + reqId);
                    // Sends the failure message through the attribution hook under
                    // msdk_curl_error.
                    trackAttribution(MSDK_CURL_ERROR, msg);
                }
            });
        }
    }

    /**
     * Static cache for the reflected manager instance, shared by all callers of trackAttribution.
     */
    private static Object trackAttributionObject;
    /**
     * Calls trackAttributionEvent(key, event) on a manager found by class name through reflection,
     * so this package needs no compile-time link to it. The instance comes from its getInstance,
     * or from a no-arg constructor if that returns null, and is then cached. Any failure, such as
     * the class being absent, is logged and swallowed.
     */
    public static void trackAttribution(String key, String event) {
        try {
            Class instanceClass = Class.forName("com.cynorix.msdk.MSDKManager");
            if (trackAttributionObject == null) {
                Method instance = instanceClass.getDeclaredMethod("getInstance");
                if (instance != null) {
                    trackAttributionObject = instance.invoke(instanceClass);
                }
                if (trackAttributionObject == null) {
                    trackAttributionObject = instanceClass.newInstance();
                }
            }
            if (trackAttributionObject != null) {
                // The method is looked up on every call; only the instance is cached.
                Method trackEvent = instanceClass.getMethod("trackAttributionEvent", String.class, String.class);
                if (trackEvent != null) {
                    trackEvent.invoke(trackAttributionObject, key, event);

                }
            }
        } catch (Throwable t) {
            MSDKLogE(TAG, "trackAttribution: " + t.getMessage());
            t.printStackTrace();
        }
    }


    /**
     * Reads one user field by calling get<key>() reflectively on the user-info manager. The result
     * goes through String.valueOf, so a null value gives "null", and any failure gives "".
     */
    public String getUserInfo(String key) {
        String result = "";
        try {
            Class instanceClass = Class.forName("com.cynorix.msdk.MSDKUserInfoManager");
            if (getUserInfoObject == null) {
                Method instance = instanceClass.getDeclaredMethod("getInstance");
                if (instance != null) {
                    getUserInfoObject = instance.invoke(instanceClass);
                }
                if (getUserInfoObject == null) {
                    getUserInfoObject = instanceClass.newInstance();
                }
            }
            if (getUserInfoObject != null) {
                Method getInfoMethod = instanceClass.getMethod("get" + key);
                if (getInfoMethod != null) {
                    result = String.valueOf(getInfoMethod.invoke(getUserInfoObject));
                }
            }
        } catch (Throwable t) {}
        return result;
    }

    /**
     * Regroups a JSON array for compact URLs. Keys listed in eventParams stay on each event as
     * strings via getString, and every other key goes to one common object, which keeps the first
     * event's value. For example, [{event:a, os:x}, {event:b, os:y}] becomes {common:{os:x},
     * events:[{event:a},{event:b}]}. Empty input, or a parse error that is logged, returns "".
     */
    private String processSendData(String data) {
        String result = "";
        try {
            if (TextUtils.isEmpty(data)) {
                return "";
            }

            JSONArray oriData = new JSONArray(data);
            JSONArray events = new JSONArray();
            HashMap<String, Object> common = new HashMap<>();
            for (int i = 0; i < oriData.length(); i++) {
                // Each element is parsed again from its string form, giving a separate JSONObject
                // to read keys from.
                JSONObject temp = new JSONObject(oriData.get(i).toString());
                Iterator<String> keys = temp.keys();
                HashMap<String, String> tempParams = new HashMap<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (eventParams.containsKey(key)) {
                        tempParams.put(key, temp.getString(key));
                    } else {
                        if (!common.containsKey(key)) {
                            common.put(key, temp.get(key));
                        }
                    }
                }
                events.put(new JSONObject(tempParams));
            }
            JSONObject finalPost = new JSONObject();
            finalPost.put("common", new JSONObject(common));
            finalPost.put("events", events);
            result = finalPost.toString();

        } catch (Throwable t) {
            XLogger.d(MSDK_DATA_REPORT_ERROR, t.getMessage());
        }
        return result;
    }

    /**
     * Fetches local_cache_batch_num cached rows, marks each 2, and hands the list to
     * notifyReport(list), which marks them 2 again and sends them.
     */
    public void reUploadData() {
        // Skips while a send started by sendReport is still waiting for its callback.
        if (isSending) {
            return;
        }
        if (databaseHelper != null) {
            databaseHelper.getLocalCache(local_cache_batch_num, new MSDKDatabaseCallback.MSDKDatabaseQueryCallback() {
                @Override
                public void onQueryFinish(List<ReportEvent> events) {
                    for (ReportEvent event : events) {
                        event.upload = 2;
                        databaseHelper.updateEvent(event, new MSDKDatabaseCallback.MSDKDatabaseUpdateCallback() {
                            @Override
                            public void onUpdateFinished(int rows) {}
                        });
                    }
                    DataReportManager.this.notifyReport(events);
                }
            });
        }
    }

    /**
     * Logs the total, unsent and sent row counts from three separate async queries; nothing is
     * returned.
     */
    public void getCountOfDataReport() {
        if (databaseHelper != null) {
            databaseHelper.getEventSize(new MSDKDatabaseCallback.MSDKDatabaseQuerySizeCallback() {
                @Override
                public void onQueryFinish(int size) {
                    MSDKLogD(TAG, "all size = " + size);
                }
            });
            databaseHelper.getEventSizeOfUnUpload(new MSDKDatabaseCallback.MSDKDatabaseQuerySizeCallback() {
                @Override
                public void onQueryFinish(int size) {
                    MSDKLogD(TAG, "unLoad size = " + size);
                }
            });

            databaseHelper.getEventSizeOfUpLoaded(new MSDKDatabaseCallback.MSDKDatabaseQuerySizeCallback() {
                @Override
                public void onQueryFinish(int size) {
                    MSDKLogD(TAG, "loaded size = " + size);
                }
            });
        }
    }

    /**
     * Implemented in native code through JNI; supplies install_uuid for processEvent.
     */
    private native String nativeGetInstallUUid();
    /**
     * Supplies the did field in addCommonParams.
     */
    private native String nativeGetDid();
    private native String nativeBlockId();
}
