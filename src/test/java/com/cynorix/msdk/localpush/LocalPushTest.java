/*
 * Tests scheduling of local notifications through MSDKLocalPushManager against Robolectric's alarm
 * and notification managers. An alarm is found by its PendingIntent request code, the hash of the
 * push identifier, which is also the notification ID once the alarm fires. The tests cover each
 * kind of schedule, replacing by identifier, the stored-count limit and removal, what firing posts
 * and reschedules, the tap path back to MSDKManager, and the exact-alarm permission.
 */
package com.cynorix.msdk.localpush;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.TestGame;
import com.cynorix.msdk.localpush.callback.ILocalPushCallback;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86_400_000L;
    private final MSDKLocalPushManager push = MSDKLocalPushManager.getInstance();
    private final List<String> heard = new ArrayList<>();
    /**
     * Records callback results in order so tests can check which pushes were added and the failure
     * code.
     */
    private final ILocalPushCallback callback = new ILocalPushCallback() {
        public void onSuccess(String json) {
            heard.add("added " + json);
        }

        public void onFail(int errorCode) {
            heard.add("failed " + errorCode);
        }
    };
    private Activity activity;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        activity = TestGame.startSdk("");
        // Exact alarms are granted by default; the permission test takes the grant away.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        push.init();
        // A high limit, so the limit only matters where a test lowers it.
        push.setLocalPushLimit(50);
    }

    /**
     * The scheduled alarm of an identifier, or null.
     */
    private ScheduledAlarm alarm(String identifier) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The manager is expected to use the identifier's hash as the request code, so that is
            // what an alarm is matched by.
            if (shadowOf(alarm.operation).getRequestCode() == identifier.hashCode()) {
                return alarm;
            }
        }
        return null;
    }

    private static Calendar inHours(int hours) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.HOUR_OF_DAY, hours);
        return time;
    }

    @Test
    public void eachKindIsStoredAndScheduled() throws Exception {
        // now is taken before scheduling; triggers are compared to it with 2 s of slack for time
        // spent in the calls.
        long now = System.currentTimeMillis();
        int mark = TestGame.unityMark();
        push.addLocalNotification("Fuel", "Your plane is fuelled", 90, "delay", "ext-delay");
        assertEquals("{\"error\":\"success\",\"identifier\":\"delay\"}", TestGame.unityMessage("OnCallbackPush", mark));
        // The delay is in seconds: 90 gives a trigger 90,000 ms after now, and no repeat interval.
        assertEquals(90_000, alarm("delay").getTriggerAtMs() - now, 2_000);
        assertEquals(0, alarm("delay").getIntervalMs());
        assertTrue(shadowOf(alarm("delay").operation).getSavedIntent().getBooleanExtra("oneTimePush", false));

        Calendar at = inHours(2);
        // Pushes added with a callback answer through it; heard lists them below in the order
        // added.
        push.addLocalNotification("Race", "The race starts", at, "time", "ext-time", callback);
        assertEquals(at.getTimeInMillis(), alarm("time").getTriggerAtMs());
        push.addRepeatLocalNotification("Wind", "Tailwind", 120, "repeat", "", callback);
        assertEquals(120_000, alarm("repeat").getIntervalMs());
        push.addRepeatDayLocalNotification("Daily", "Daily gift", inHours(-1), "daily", "", callback);
        assertEquals(DAY, alarm("daily").getIntervalMs());
        // A daily push whose time passed an hour ago is set for that time tomorrow: one hour ago
        // plus DAY.
        assertEquals(inHours(-1).getTimeInMillis() + DAY, alarm("daily").getTriggerAtMs(), 2_000);
        push.addRepeatWeekLocalNotification("Weekly", "Weekly cup", inHours(3), "weekly", "", callback);
        assertEquals(7 * DAY, alarm("weekly").getIntervalMs());
        push.addRepeatMonthLocalNotification("Monthly", "Monthly pass", inHours(4), "monthly", "", callback);
        // Monthly pushes carry the monthly extra instead of a fixed interval; firing then sets the
        // next month's alarm, as the firing test shows.
        assertTrue(shadowOf(alarm("monthly").operation).getSavedIntent().getBooleanExtra("monthly", false));
        assertEquals("[added time, added repeat, added daily, added weekly, added monthly]", heard.toString());

        push.addLocalNotification("Fuel", "Refuelled", 30, "delay", "ext-delay", callback);
        // Reusing an identifier replaces its alarm: the trigger moves to 30 s and the count stays
        // at six, one per identifier.
        assertEquals(30_000, alarm("delay").getTriggerAtMs() - now, 2_000);
        assertEquals(6, alarms.getScheduledAlarms().size());

        mark = TestGame.unityMark();
        push.getLocalNotifications();
        JSONObject list = new JSONObject(TestGame.unityMessage("OnCallbackPushItems", mark));
        assertEquals(6, list.getJSONArray("pushItems").length());
        assertEquals("ext-time", push.getLocalPushExt("time"));
        assertEquals("", push.getLocalPushExt("none"));

        push.setLocalPushLimit(6);
        // With six pushes stored and the limit lowered to six, a seventh is refused with code 0
        // and gets no alarm.
        push.addLocalNotification("One", "more", 10, "over", "", callback);
        assertEquals("failed 0", heard.get(heard.size() - 1));
        assertNull(alarm("over"));

        // Removing one push drops its alarm and its stored extension; the call without arguments
        // removes every alarm.
        push.removeLocalNotification("weekly");
        assertNull(alarm("weekly"));
        assertEquals("", push.getLocalPushExt("weekly"));
        push.removeLocalNotification();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void firedAlarmsPostTheirNotificationsAndATapReachesTheGame() throws Exception {
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        push.addLocalNotification("Fuel", "Your plane is fuelled", 60, "fuel", "ext-fuel", callback);
        push.addRepeatMonthLocalNotification("Monthly", "Monthly pass", inHours(1), "pass", "ext-pass", callback);
        push.addRepeatMonthLocalNotification("Monthly", "Monthly cup", inHours(2), "cup", "", callback);
        // The monthly trigger before firing, to show that firing moves it forward.
        long before = alarm("pass").getTriggerAtMs();
        for (String identifier : new String[]{"fuel", "pass", "cup"}) {
            alarms.fireAlarm(alarm(identifier));
            // Running the main looper after each alarm lets the work that posts the notification
            // finish.
            ShadowLooper.idleMainLooper();
        }

        Notification shown = shadowOf(notifications).getNotification("fuel".hashCode());
        assertEquals("msdk_channel_id", shown.getChannelId());
        assertEquals("Fuel", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your plane is fuelled", shown.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shown.getSmallIcon() != null);
        // A one-time push is forgotten once shown: neither its alarm nor its extension remains.
        assertNull(alarm("fuel"));
        assertEquals("", push.getLocalPushExt("fuel"));

        assertEquals("Monthly pass", shadowOf(notifications).getNotification("pass".hashCode()).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Monthly cup", shadowOf(notifications).getNotification("cup".hashCode()).extras.getString(Notification.EXTRA_TEXT));
        Calendar nextMonth = Calendar.getInstance();
        nextMonth.add(Calendar.MONTH, 1);
        // A fired monthly push is set again one calendar month from now, within 5 s, and keeps its
        // extension.
        assertEquals(nextMonth.getTimeInMillis(), alarm("pass").getTriggerAtMs(), 5_000);
        assertTrue(alarm("pass").getTriggerAtMs() > before);
        assertEquals("ext-pass", push.getLocalPushExt("pass"));

        // The tap intent carries the identifier and extension; PerformIntent stores them and
        // loadPushItemClicked returns them as JSON.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        MSDKManager.getInstance().PerformIntent(tap.getExtras());
        assertEquals("{\"taskId\":\"fuel\",\"customExtend\":\"ext-fuel\"}", MSDKManager.getInstance().loadPushItemClicked());
    }

    @Test
    public void checkPermissionFollowsTheExactAlarmGrant() {
        assertTrue(push.checkPermission());
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertFalse(push.checkPermission());
        // Without the grant, init opens the system screen that asks for exact alarms.
        push.init();
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", shadowOf(activity).getNextStartedActivity().getAction());
        // Without the grant, a device refuses an exact alarm: the push is set inexact.
        push.addLocalNotification("Fuel", "Your plane is fuelled", 60, "inexact", "", callback);
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm("inexact").getWindowLengthMs());
    }
}
