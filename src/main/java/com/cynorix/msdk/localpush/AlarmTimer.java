/*
 * Schedules local push alarms with AlarmManager. Each method builds a broadcast intent with the
 * AlarmReceiver action and copies the LocalPushModel into extras that AlarmReceiver later reads.
 * It wraps the intent in a PendingIntent whose request code is the push id. One-shot pushes, after
 * a number of seconds or at a calendar time, are flagged oneTimePush; repeating pushes use
 * AlarmManager's own repeat by seconds, day or week, while monthly pushes are single alarms that
 * AlarmReceiver re-arms. cancelTimer undoes any of them by id, and each scheduler first runs
 * checkPermission.
 */
package com.cynorix.msdk.localpush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.cynorix.msdk.core.util.BaseUtil;

import java.util.Calendar;

public class AlarmTimer {
    private static final String TAG = "AlarmTimer";

    public static void setAlarmTimer(Context context, int id,int seconds,LocalPushModel pushModel){
        // PendingIntent matching compares action and request code but not extras, so scheduling
        // again with the same id replaces the earlier alarm, and FLAG_UPDATE_CURRENT swaps in the
        // new extras.
        Intent intent = new Intent("com.cynorix.msdk.localpush.AlarmReceiver");
        // With a null model no extras are set, so AlarmReceiver reads id 0 and a null title and
        // body.
        if(pushModel!=null){
            intent.putExtra("title",pushModel.getTitle());
            intent.putExtra("body",pushModel.getBody());
            intent.putExtra("id",id);
            intent.putExtra("oneTimePush", true);
            intent.putExtra("identifier", pushModel.getIdentifier());
            intent.putExtra("externalParam", pushModel.getExternalParam());
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // On Android 12 and later without permission, this only opens the settings screen, and
        // the alarm is scheduled inexact (setOnce).
        checkPermission(alarmMgr);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // The fire time is now plus seconds; for example 90 at 10:00:00 gives 10:01:30.
        cal.add(Calendar.SECOND,seconds);
        if (alarmMgr != null){
            // Exact when allowed, and allowed while idle, so the push fires on time even in Doze.
            setOnce(alarmMgr, cal.getTimeInMillis(), pendingIntent);

        }
    }

    public static void setAlarmTimer(Context context, int id,Calendar calendar,LocalPushModel pushModel){
        Intent intent = new Intent("com.cynorix.msdk.localpush.AlarmReceiver");
        if(pushModel!=null){
            intent.putExtra("title",pushModel.getTitle());
            intent.putExtra("body",pushModel.getBody());
            intent.putExtra("id",id);
            intent.putExtra("oneTimePush", true);
            intent.putExtra("identifier", pushModel.getIdentifier());
            intent.putExtra("externalParam", pushModel.getExternalParam());
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        checkPermission(alarmMgr);
        Log.i(TAG,"setAlarmTimer: "+calendar.getTimeInMillis());
        // A calendar time already past is not moved forward, so AlarmManager delivers it at once.
        if (alarmMgr != null){
            setOnce(alarmMgr, calendar.getTimeInMillis(), pendingIntent);
        }
    }

    public static void setRepeatTimer(Context context,int id,int seconds,LocalPushModel pushModel){
        Intent intent = new Intent("com.cynorix.msdk.localpush.AlarmReceiver");
        // No oneTimePush here, so AlarmReceiver keeps the push registered after each firing.
        if(pushModel!=null){
            intent.putExtra("title",pushModel.getTitle());
            intent.putExtra("body",pushModel.getBody());
            intent.putExtra("id",id);
            intent.putExtra("identifier", pushModel.getIdentifier());
            intent.putExtra("externalParam", pushModel.getExternalParam());
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        checkPermission(alarmMgr);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // The first firing is one interval from now, using the same seconds value as the repeat
        // period.
        cal.add(Calendar.SECOND,seconds);
        // The long multiply keeps large intervals from overflowing int, since 3,000,000 seconds is
        // 3,000,000,000 ms, above the int limit of 2,147,483,647; inexact repeating lets the
        // system shift each firing.
        if (alarmMgr != null){
            // the interval is in milliseconds
            alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(),seconds * 1000L, pendingIntent);

        }
    }

    public static void setDayRepeatTimer(Context context,int id,Calendar calendar,LocalPushModel pushModel){
        Intent intent = new Intent("com.cynorix.msdk.localpush.AlarmReceiver");
        if(pushModel!=null){
            intent.putExtra("title",pushModel.getTitle());
            intent.putExtra("body",pushModel.getBody());
            intent.putExtra("id",id);
            intent.putExtra("identifier", pushModel.getIdentifier());
            intent.putExtra("externalParam", pushModel.getExternalParam());
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        checkPermission(alarmMgr);

        // Moves the calendar in place, changing the caller's object, so 09:00 set at 20:00 first
        // fires at 09:00 the next day; only one day is added, so a time two days back stays past
        // and fires at once.
        if(calendar!=null && calendar.before(Calendar.getInstance())){
            //如果已经过了当天的执行时间 推后一天执行
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        // Callers must pass a non-null calendar, since its time is read here even when the check
        // above skipped it.
        Log.i(TAG,"setDayRepeatTimer: "+calendar.getTimeInMillis());
        if (alarmMgr != null){
            // setRepeating asks for the given start time, unlike the inexact weekly and seconds
            // variants, though from API 19 the system treats all repeating alarms as inexact.
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),AlarmManager.INTERVAL_DAY,pendingIntent);
        }
    }

    public static void setWeekRepeatTimer(Context context,int id,Calendar calendar,LocalPushModel pushModel){
        Intent intent = new Intent("com.cynorix.msdk.localpush.AlarmReceiver");
        if(pushModel!=null){
            intent.putExtra("title",pushModel.getTitle());
            intent.putExtra("body",pushModel.getBody());
            intent.putExtra("id",id);
            intent.putExtra("identifier", pushModel.getIdentifier());
            intent.putExtra("externalParam", pushModel.getExternalParam());
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        checkPermission(alarmMgr);

        // Same in-place shift as the daily case, but by seven days, so a weekday already passed
        // this week moves to next week.
        if(calendar!=null && calendar.before(Calendar.getInstance())){
            //如果已经过了当周的执行时间 推后一周执行
            calendar.add(Calendar.DAY_OF_YEAR, 7);
        }

        Log.i(TAG,"setDayRepeatTimer: "+calendar.getTimeInMillis());
        if (alarmMgr != null){
            // Repeats every INTERVAL_DAY*7, one week in milliseconds, with system-chosen slack.
            alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),AlarmManager.INTERVAL_DAY*7,pendingIntent);
        }
    }

    // 注意 如果当天已经过了月度的执行时间 则推后一个月再执行
   public static void setMonthRepeatTimer(Context context,int id,Calendar calendar,LocalPushModel pushModel){
        Intent intent = new Intent("com.cynorix.msdk.localpush.AlarmReceiver");
        if(pushModel!=null){
            intent.putExtra("title",pushModel.getTitle());
            intent.putExtra("body",pushModel.getBody());
            // The monthly extra makes AlarmReceiver schedule the following month, so each month is
            // a single alarm rather than a repeating one.
            intent.putExtra("monthly",true);
            intent.putExtra("id",id);
            intent.putExtra("identifier", pushModel.getIdentifier());
            intent.putExtra("externalParam", pushModel.getExternalParam());
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        checkPermission(alarmMgr);

        // Only one month is added, and Calendar clamps the day to the length of the target month.
        if(calendar!=null && calendar.before(Calendar.getInstance())){
            //如果已经过了当月的执行时间 推后一个月执行
            calendar.add(Calendar.MONTH, 1);
        }

        Log.i(TAG,"setDayRepeatTimer: "+calendar.getTimeInMillis());
        if (alarmMgr != null){
            // Uses setOnce, so the choice between exact and windowed timing applies to each
            // monthly firing.
            setOnce(alarmMgr, calendar.getTimeInMillis(), pendingIntent);
        }
    }

    public static void cancelTimer(Context context,int id){
        Intent intent = new Intent("com.cynorix.msdk.localpush.AlarmReceiver");
        // The action alone is enough, since it matches the scheduled PendingIntent with the same
        // id whatever its extras, and cancel removes that alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pendingIntent);
    }

    /**
     * Exact only when the app may set exact alarms: from Android 12 the exact call throws without
     * the user's grant, so the alarm is then left to the system's window.
     */
    private static void setOnce(AlarmManager alarmMgr, long time, PendingIntent pendingIntent) {
        // Below Android 12 there is no grant to check, so the exact branch always runs there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmMgr.canScheduleExactAlarms()) {
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else {
            alarmMgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
    }

    //check权限（Android12需要权限）
    public static void checkPermission(AlarmManager alarmMgr) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Runs on every scheduling call, so without the grant each new alarm opens the
            // settings screen again, and scheduling goes on without waiting for the user's choice.
            if (alarmMgr.canScheduleExactAlarms()) {
                Log.i(TAG, "init: canScheduleExactAlarms");
            } else {
                Log.i(TAG, "init: can not schedule");
                Intent alarmIntent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                BaseUtil.getDefaultActivity().startActivity(alarmIntent);
            }
        }
    }
}
