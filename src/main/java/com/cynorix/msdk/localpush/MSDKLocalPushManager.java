/*
 * Schedules local notifications through one shared instance that keeps each notification as JSON
 * in SharedPreferences and leaves the timing to AlarmTimer. init must run first. It registers the
 * alarm receiver and loads the stored limit and the notification store. Until init succeeds, the
 * add methods skip both the limit check and storing. Each add method checks the stored count
 * against the limit, stores the model under its identifier, then schedules the alarm by the
 * model's alarm id. The overloads without a callback report success to the Unity object
 * MSDKPushMgr and send nothing on failure.
 */
package com.cynorix.msdk.localpush;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.cynorix.msdk.UnityBridge;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.localpush.callback.ILocalPushCallback;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class MSDKLocalPushManager {
    private final static String TAG = "MSDKLocalPushManager";
    private static final String MSDK_UNITY_LOCAL_PUSH = "MSDKPushMgr";
    private static final String MSDK_UNITY_METHOD_PUSH_CALLBACK = "OnCallbackPush";
    private static final String MSDK_UNITY_METHOD_PUSH_LIST = "OnCallbackPushItems";
    /**
     * Read once in init to load notificationCount.
     */
    SharedPreferences countSp;
    SharedPreferences maxCountSp;
    /**
     * Maps each notification identifier to its LocalPushModel JSON, and its entry count is what
     * the limit check compares against.
     */
    SharedPreferences notificationSp;
    int notificationCount = 0;
    /**
     * Default cap of 50 stored notifications, replaced in init by any value persisted through
     * setLocalPushLimit.
     */
    int notificationLimit = 50;
    private AlarmReceiver receiver;

    private MSDKLocalPushManager() {
    }

    public static MSDKLocalPushManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void init() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AlarmManager alarmManager = (AlarmManager) BaseUtil.getContext().getSystemService(Context.ALARM_SERVICE);
                // On Android 12 and later, exact alarms need a user grant, so the settings screen
                // opens when it is missing; init carries on without waiting for the answer.
                if (!alarmManager.canScheduleExactAlarms()) {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    BaseUtil.getDefaultActivity().startActivity(intent);
                }
            }

            // Everything sits in one try, so a failure here or above leaves the preference fields
            // null. After that, later add calls neither check the limit nor store models.
            receiver = new AlarmReceiver();
            IntentFilter filter = new IntentFilter("com.cynorix.msdk.localpush.AlarmReceiver");
            BaseUtil.getContext().registerReceiver(receiver, filter);
            countSp = BaseUtil.getContext().getSharedPreferences("msdk_notification_cnt_sharedPreference", Context.MODE_PRIVATE);
            notificationCount = countSp.getInt("msdk_notification_count_key", 0);
            notificationSp = BaseUtil.getContext().getSharedPreferences("msdk_notification_sharedPreference", Context.MODE_PRIVATE);

            maxCountSp = BaseUtil.getContext().getSharedPreferences("msdk_notification_limit_sharedPreference", Context.MODE_PRIVATE);
            if (maxCountSp != null) {
                notificationLimit = maxCountSp.getInt("notification_limit_key", 50);
            }
        } catch (Throwable e) {
            // ignored
        }

    }

    /**
     * Set the maximum number of stored notifications.
     *
     * @param limit maximum count
     */
    public void setLocalPushLimit(int limit) {
        // Takes effect in memory at once, but is written to disk only after init has set
        // maxCountSp. A later init reloads the persisted value, so a limit set before init is
        // replaced by the stored one.
        notificationLimit = limit;
        if (maxCountSp != null) {
            maxCountSp.edit().putInt("notification_limit_key", limit).apply();
        }
    }

    /**
     * Returns the ext string stored under the given key, or "" before init. A missing key reads as
     * "", which Gson turns into null, so that case also returns "".
     */
    public String getExternalParam(String alarmId) {
        String externalParam = "";
        if (notificationSp != null) {
            String content = notificationSp.getString(alarmId, "");
            LocalPushModel model = new Gson().fromJson(content, LocalPushModel.class);
            if (model != null) {
                externalParam = model.getExternalParam();
            }
        }

        return externalParam;
    }

    public void addLocalNotification(String title, String text, int intervalMin, String identifier, String ext, ILocalPushCallback callback) {
        // True means the store already holds at least notificationLimit entries. For example, with
        // the default 50 and 50 stored, the call fails with code 0 and nothing is stored or
        // scheduled. The check runs before storing, so reusing an existing identifier is also
        // refused when full.
        if (calculateNotificationCount()) {
            if (callback != null) {
                callback.onFail(0);
            }
            return;
        }
        // Stored under identifier, so an earlier entry with the same identifier is overwritten,
        // while the alarm is keyed by the model's alarm id.
        LocalPushModel model = bindNotification(title, text, identifier, ext);
        AlarmTimer.setAlarmTimer(BaseUtil.getContext(), model.getAlarmId(), intervalMin, model);
        if (callback != null) {
            callback.onSuccess(identifier);
        }
    }

    public void addLocalNotification(String title, String text, int intervalMin, String identifier, String ext) {
        // Unity-facing overload: on success it sends the identifier, wrapped in a PushResult with
        // error "success", to OnCallbackPush. When the store is full, Unity receives no message.
        // The other callback-less overloads below work the same way.
        addLocalNotification(title, text, intervalMin, identifier, ext, new ILocalPushCallback() {
            @Override
            public void onSuccess(String json) {
                UnityBridge.UnitySendMessage(MSDK_UNITY_LOCAL_PUSH, MSDK_UNITY_METHOD_PUSH_CALLBACK, generateUnityCallbackJson(json, "success"));
            }

            @Override
            public void onFail(int errorCode) {
            }
        });
    }

    /**
     * Add single notification
     *
     * @param title      title
     * @param text       text
     * @param time       time,accurate to second
     * @param identifier identifier
     * @param ext        ext
     */
    public void addLocalNotification(String title, String text, Calendar time, String identifier, String ext, ILocalPushCallback callback) {
        // time must be non-null, since its zone is read before anything else.
        Log.i(TAG, "addLocalNotification: " + time.getTimeZone().getDisplayName());
        if (calculateNotificationCount()) {
            if (callback != null) {
                callback.onFail(0);
            }
            return;
        }
        LocalPushModel model = bindNotification(title, text, identifier, ext);
        AlarmTimer.setAlarmTimer(BaseUtil.getContext(), model.getAlarmId(), time, model);
        if (callback != null) {
            callback.onSuccess(identifier);
        }
    }

    public void addLocalNotification(String title, String text, Calendar time, String identifier, String ext) {
        addLocalNotification(title, text, time, identifier, ext, new ILocalPushCallback() {
            @Override
            public void onSuccess(String json) {
                UnityBridge.UnitySendMessage(MSDK_UNITY_LOCAL_PUSH, MSDK_UNITY_METHOD_PUSH_CALLBACK, generateUnityCallbackJson(json, "success"));
            }

            @Override
            public void onFail(int errorCode) {
            }
        });
    }

    public void addRepeatLocalNotification(String title, String text, int intervalMin, String identifier, String ext, ILocalPushCallback callback) {
        if (calculateNotificationCount()) {
            if (callback != null) {
                callback.onFail(0);
            }
            return;
        }
        LocalPushModel model = bindNotification(title, text, identifier, ext);
        AlarmTimer.setRepeatTimer(BaseUtil.getContext(), model.getAlarmId(), intervalMin, model);
        if (callback != null) {
            callback.onSuccess(identifier);
        }
    }

    public void addRepeatLocalNotification(String title, String text, int intervalMin, String identifier, String ext) {
        addRepeatLocalNotification(title, text, intervalMin, identifier, ext, new ILocalPushCallback() {
            @Override
            public void onSuccess(String json) {
                UnityBridge.UnitySendMessage(MSDK_UNITY_LOCAL_PUSH, MSDK_UNITY_METHOD_PUSH_CALLBACK, generateUnityCallbackJson(json, "success"));
            }

            @Override
            public void onFail(int errorCode) {
            }
        });
    }

    /**
     * Set daily repeat push.
     *
     * @param title      title
     * @param text       text
     * @param time       time,accurate to second
     * @param identifier identifier
     * @param ext        ext
     */
    public void addRepeatDayLocalNotification(String title, String text, Calendar time, String identifier, String ext, ILocalPushCallback callback) {
        if (calculateNotificationCount()) {
            if (callback != null) {
                callback.onFail(0);
            }
            return;
        }
        LocalPushModel model = bindNotification(title, text, identifier, ext);
        AlarmTimer.setDayRepeatTimer(BaseUtil.getContext(), model.getAlarmId(), time, model);
        if (callback != null) {
            callback.onSuccess(identifier);
        }
    }

    public void addRepeatDayLocalNotification(String title, String text, Calendar time, String identifier, String ext) {
        addRepeatDayLocalNotification(title, text, time, identifier, ext, new ILocalPushCallback() {
            @Override
            public void onSuccess(String json) {
                UnityBridge.UnitySendMessage(MSDK_UNITY_LOCAL_PUSH, MSDK_UNITY_METHOD_PUSH_CALLBACK, generateUnityCallbackJson(json, "success"));
            }

            @Override
            public void onFail(int errorCode) {
            }
        });
    }

    /**
     * Set weekly repeat push.
     *
     * @param time       time,accurate to second
     * @param identifier identifier
     * @param ext        ext
     */
    public void addRepeatWeekLocalNotification(String title, String text, Calendar time, String identifier, String ext, ILocalPushCallback callback) {
        if (calculateNotificationCount()) {
            if (callback != null) {
                callback.onFail(0);
            }
            return;
        }
        LocalPushModel model = bindNotification(title, text, identifier, ext);
        AlarmTimer.setWeekRepeatTimer(BaseUtil.getContext(), model.getAlarmId(), time, model);
        if (callback != null) {
            callback.onSuccess(identifier);
        }
    }

    public void addRepeatWeekLocalNotification(String title, String text, Calendar time, String identifier, String ext) {
        addRepeatWeekLocalNotification(title, text, time, identifier, ext, new ILocalPushCallback() {
            @Override
            public void onSuccess(String json) {
                UnityBridge.UnitySendMessage(MSDK_UNITY_LOCAL_PUSH, MSDK_UNITY_METHOD_PUSH_CALLBACK, generateUnityCallbackJson(json, "success"));
            }

            @Override
            public void onFail(int errorCode) {
            }
        });
    }

    public void addRepeatMonthLocalNotification(String title, String text, Calendar time, String identifier, String ext, ILocalPushCallback callback) {
        if (calculateNotificationCount()) {
            if (callback != null) {
                callback.onFail(0);
            }
            return;
        }
        LocalPushModel model = bindNotification(title, text, identifier, ext);
        AlarmTimer.setMonthRepeatTimer(BaseUtil.getContext(), model.getAlarmId(), time, model);
        if (callback != null) {
            callback.onSuccess(identifier);
        }
    }

    public void addRepeatMonthLocalNotification(String title, String text, Calendar time, String identifier, String ext) {
        addRepeatMonthLocalNotification(title, text, time, identifier, ext, new ILocalPushCallback() {
            @Override
            public void onSuccess(String json) {
                UnityBridge.UnitySendMessage(MSDK_UNITY_LOCAL_PUSH, MSDK_UNITY_METHOD_PUSH_CALLBACK, generateUnityCallbackJson(json, "success"));
            }

            @Override
            public void onFail(int errorCode) {
            }
        });
    }


    /**
     * Builds the first run time from the current date by changing only the given fields. Year and
     * month stay current, and milliseconds keep their current value. Calendar resolves
     * WEEK_OF_MONTH together with DAY_OF_WEEK, so week 2 with Calendar.MONDAY gives the Monday of
     * the current month's second week.
     */
    public void addRepeatMonthLocalNotification(String title, String text, int weekOfMonth, int dayOfWeek, int hour, int minute, int seconds, String identifier, String ext, ILocalPushCallback callback) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.WEEK_OF_MONTH, weekOfMonth);
        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, seconds);

        addRepeatMonthLocalNotification(title, text, calendar, identifier, ext, callback);
    }

    /**
     * Today's date with only the day and time changed. Calendar is lenient by default, so
     * dayOfMonth 31 in a 30-day month rolls over to the first of the next month.
     */
    public void addRepeatMonthLocalNotification(String title, String text, int dayOfMonth, int hour, int minute, int seconds, String identifier, String ext, ILocalPushCallback callback) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, seconds);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        addRepeatMonthLocalNotification(title, text, calendar, identifier, ext, callback);
    }

    /**
     * Decodes every stored entry and sends the whole list to OnCallbackPushItems with error
     * "success" and an empty identifier. Nothing is sent before init.
     */
    public void getLocalNotifications() {
        if (notificationSp != null) {
            List<LocalPushModel> pushModels = new ArrayList<>();
            // Each key is read back as a string, so every value in this store must be model JSON.
            for (Map.Entry<String, ?> m : notificationSp.getAll().entrySet()) {
                String content = notificationSp.getString(m.getKey(), "");
                LocalPushModel model = new Gson().fromJson(content, LocalPushModel.class);
                Log.i(TAG, "removeLocalNotification: " + model.getAlarmId());
                pushModels.add(model);
            }

            PushResult pushResult = new PushResult();
            pushResult.error = "success";
            pushResult.identifier = "";
            pushResult.pushItems = pushModels;
            String json = pushResult.toJson();
            Log.i(TAG, "getLocalNotifications: " + json);

            UnityBridge.UnitySendMessage(MSDK_UNITY_LOCAL_PUSH, MSDK_UNITY_METHOD_PUSH_LIST, json);
        }
    }

    /**
     * Reopens the store itself, so it works even if init never ran. The alarm is cancelled by the
     * stored model's alarm id. An unknown identifier decodes to null and changes nothing.
     */
    public void removeLocalNotification(String identifier) {
        try {
            notificationSp = BaseUtil.getContext().getSharedPreferences("msdk_notification_sharedPreference", Context.MODE_PRIVATE);
            String content = notificationSp.getString(identifier, "");
            LocalPushModel model = new Gson().fromJson(content, LocalPushModel.class);
            if (model != null) {
                AlarmTimer.cancelTimer(BaseUtil.getContext(), model.getAlarmId());
                notificationSp.edit().remove(identifier).apply();
            }

        } catch (Throwable e) {
            // ignored
        }
    }

    /**
     * Cancels the alarm of every entry that decodes to a model, then clears all entries in one
     * edit.
     */
    public void removeLocalNotification() {
        try {
            notificationSp = BaseUtil.getContext().getSharedPreferences("msdk_notification_sharedPreference", Context.MODE_PRIVATE);

            for (Map.Entry<String, ?> m : notificationSp.getAll().entrySet()) {
                String content = notificationSp.getString(m.getKey(), "");
                LocalPushModel model = new Gson().fromJson(content, LocalPushModel.class);
                if (model != null) {
                    AlarmTimer.cancelTimer(BaseUtil.getContext(), model.getAlarmId());
                }
            }
            notificationSp.edit().clear().apply();

        } catch (Throwable e) {
            // ignored
        }
    }

    /**
     * Select the extension field, pull based on the passed identifier.
     *
     * @param identifier identifier
     * @return String
     */
    public String getLocalPushExt(String identifier) {
        String externalParam = "";
        // A null or empty identifier, or one before init, returns "" without reading storage.
        if (!TextUtils.isEmpty(identifier) && notificationSp != null) {
            String content = notificationSp.getString(identifier, "");
            LocalPushModel model = new Gson().fromJson(content, LocalPushModel.class);
            if (model != null) {
                externalParam = model.getExternalParam();
            }
        }

        return externalParam;
    }

    /**
     * Build the notification model and store it in SharedPreferences.
     *
     * @param title      title
     * @param text       text
     * @param identifier identifier
     * @param ext        ext
     */
    private LocalPushModel bindNotification(String title, String text, String identifier, String ext) {
        // apply writes to disk later but updates the in-memory map at once, so the count check of
        // the next add already sees this entry.
        LocalPushModel model = new LocalPushModel(title, text, identifier, ext);
        String content = model.toJson();
        Log.i(TAG, "bindNotification: " + content);
        if (notificationSp != null) {
            notificationSp.edit().putString(identifier, content).apply();
        }

        return model;
    }

    private boolean calculateNotificationCount() {
        // Returns false when init has not set notificationSp, so adds are never refused in that
        // state.
        return notificationSp != null && notificationSp.getAll().size() >= notificationLimit;
    }

    /**
     * pushItems stays null, and Gson leaves out null fields by default, so this JSON carries only
     * error and identifier.
     */
    private String generateUnityCallbackJson(String identifier, String error) {
        PushResult pushResult = new PushResult();
        pushResult.error = error;
        pushResult.identifier = identifier;
        String json = pushResult.toJson();
        Log.i(TAG, "getLocalNotifications: " + json);
        return json;
    }


    /**
     * Verify alarm permission for Android 12.
     *
     * @return boolean
     */
    public boolean checkPermission() {
        // Below Android 12 there is no exact-alarm grant to check, so the result there is always
        // true.
        boolean permission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) BaseUtil.getContext().getSystemService(Context.ALARM_SERVICE);
            if (alarmManager.canScheduleExactAlarms()) {
                BaseUtil.MSDKLogD(TAG, "alarm permission allowed");
            } else {
                permission = false;
                Log.i(TAG, "alarm permission not allowed");
            }

        }
        return permission;
    }

    /**
     * Opens the exact-alarm settings screen without checking first, and any error from starting it
     * is swallowed.
     */
    public void requestPermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                BaseUtil.getDefaultActivity().startActivity(intent);
            }
        } catch (Throwable e) {
            // ignored
        }

    }

    /**
     * Holder idiom: the instance is created when getInstance first loads this class, and JVM class
     * initialization makes that creation happen once.
     */
    private static class SingletonHolder {
        private static MSDKLocalPushManager INSTANCE = new MSDKLocalPushManager();
    }
}
