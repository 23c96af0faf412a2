/*
 * Handles the alarm broadcasts set up by AlarmTimer by reading title, body, id and the other
 * extras and posting a high-priority notification that opens the app's default activity when
 * tapped. It then does the follow-up the extras ask for. A one-time push is dropped from
 * MSDKLocalPushManager by identifier, and a monthly push is re-armed through
 * AlarmTimer.setMonthRepeatTimer, since monthly alarms are scheduled one at a time.
 */
package com.cynorix.msdk.localpush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.cynorix.msdk.core.util.BaseUtil;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG,"onReceive: title: "+intent.getStringExtra("title")
                +" body: "+intent.getStringExtra("body"));
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        // Notification id, 0 if absent. A later notify with the same id replaces the earlier one.
        int id = intent.getIntExtra("id",0);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one given to the builder below; creating an existing
            // channel again does not change its importance.
            NotificationChannel channel = new NotificationChannel("msdk_channel_id", "msdk_channel_name", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        String identifier = intent.getStringExtra("identifier");
        String externalParam = intent.getStringExtra("externalParam");

        // The tap opens the class of BaseUtil's default activity, carrying identifier and
        // externalParam under msdk_task_id and msdk_custom_extend.
        Intent launchIntent = new Intent(context, BaseUtil.getDefaultActivity().getClass());//需要启动的Activity
        launchIntent.putExtra("msdk_task_id",identifier);
        launchIntent.putExtra("msdk_custom_extend",externalParam);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The notification id is the request code, so each notification's tap keeps its own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(context,"msdk_channel_id")
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(getIcon(context))
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        notificationManager.notify(id,notification);

        // Only the setAlarmTimer overloads set oneTimePush, so repeating and monthly alarms keep
        // their entry in MSDKLocalPushManager.
        boolean isOneTime = intent.getBooleanExtra("oneTimePush", false);
        if (isOneTime && !TextUtils.isEmpty(identifier)) {
            MSDKLocalPushManager.getInstance().removeLocalNotification(identifier);
        }

        // 根据需要设计月度推送
        boolean monthly = intent.getBooleanExtra("monthly",false);
        // The next month counts from when this alarm fired, not from the first planned time, and
        // setMonthRepeatTimer sets monthly again so the chain continues; Calendar clamps the day,
        // so a push received on day 31 next fires on day 28 or 29 in February and stays on that
        // day afterwards.
        if(monthly){
            int alarmId = intent.getIntExtra("id",0);
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH,1); //1个月后再次推送

            //再次push
            AlarmTimer.setMonthRepeatTimer(context,alarmId,calendar,
                    new LocalPushModel(title,body,identifier,externalParam));
        }

    }

    /**
     * Returns the application icon resource id for the notification's small icon, or 0 when the
     * package info cannot be read.
     */
    private int getIcon(Context context) {
        PackageManager packageManager = context.getPackageManager();
        int icon = 0;
        try {
            icon = packageManager.getPackageInfo(context.getPackageName(),
                    0).applicationInfo.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return icon;
    }
}
