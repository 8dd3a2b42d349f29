/*
 * Tests OrcsActivity's wake lock, its timed local notifications scheduled through AlarmManager,
 * and GCM pushes through MessageReceivingService. Notifications from fired alarms and from pushes
 * are expected only once the activity has been paused and stopped. They must open OrcsActivity and
 * clear themselves when tapped.
 */
package com.dalrilor.orcs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private Application app;
    private ActivityController<? extends OrcsActivity> controller;
    private OrcsActivity activity;

    @Before
    public void launch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        controller = Launch.launch();
        activity = controller.get();
    }

    private List<Notification> posted() {
        // Idles the main looper first, so notifications posted from delivered broadcasts exist
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static void assertOpensTheGame(Notification notification, String title, String text) {
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(OrcsActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Auto-cancel removes the notification once it is tapped.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void wakeLockIsHeldOnceAndFreed() {
        activity.acquireWakeLock();
        // A second acquire must not stack: one release leaves the lock unheld.
        activity.acquireWakeLock();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        activity.releaseWakeLock();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        activity.acquireWakeLock();
        // Destroying the activity frees a lock that is still held.
        controller.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void timedNotificationsAreScheduledListedReplacedAndRemoved() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        int daily = activity.registerTimedNotification(5000, "daily", "Come back", "cb", "Orcs wait", "{}", 0);
        int chest = activity.registerTimedNotification(9000, "chest", "Chest", "ch", "Open it", "{}", 1);
        // Each registration gets its own code, which is also its alarm's request code.
        assertNotEquals(daily, chest);
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // RTC_WAKEUP alarms fire at a wall-clock time and wake the device.
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        }
        JSONObject listed = new JSONObject(activity.getLocalNotifications());
        assertEquals(2, listed.length());
        // getLocalNotifications returns a JSON object keyed by name, each entry holding its code
        // and msg.
        assertEquals(chest, listed.getJSONObject("chest").getInt("code"));

        // Registering an existing name replaces its entry with the new code and message instead of
        // adding one.
        int again = activity.registerTimedNotification(7000, "daily", "New", "n", "Orcs", "{}", 0);
        listed = new JSONObject(activity.getLocalNotifications());
        assertEquals(2, listed.length());
        assertEquals(again, listed.getJSONObject("daily").getInt("code"));
        assertEquals("New", listed.getJSONObject("daily").getString("msg"));

        activity.removeTimedNotification("chest");
        // Removing an unknown name changes nothing.
        activity.removeTimedNotification("unknown");
        assertFalse(new JSONObject(activity.getLocalNotifications()).has("chest"));
        assertEquals(1, new JSONObject(activity.getLocalNotifications()).length());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // No scheduled alarm keeps chest's request code after chest is removed.
            assertNotEquals(chest, shadowOf(alarm.operation).getRequestCode());
        }
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void firedAlarmIsPostedOnlyInTheBackground() throws Exception {
        activity.registerTimedNotification(5000, "daily", "Come back", "cb", "Orcs wait", "{}", 0);
        PendingIntent fire = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm().operation;

        // Fired while the activity is resumed, the alarm posts nothing.
        fire.send();
        assertEquals(0, posted().size());

        // Pause and stop put the game in the background, so the same alarm now posts.
        controller.pause().stop();
        fire.send();
        assertEquals(1, posted().size());
        assertOpensTheGame(posted().get(0), "Come back", "Orcs wait");
    }

    @Test
    public void pushTokenAndMessagesThroughGcm() throws Exception {
        // Cleared so that the next started service is the one registerPushToken starts.
        shadowOf(app).clearStartedServices();
        activity.registerPushToken();
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals(MessageReceivingService.ACTION_REGISTER, register.getAction());
        assertEquals(MessageReceivingService.GCM_PACKAGE, register.getPackage());
        assertEquals(app.getString(R.string.gcm_sender_id), register.getStringExtra("sender"));
        // The app extra must be the parcelable PendingIntent that names the app.
        assertNotNull(register.getParcelableExtra("app"));

        // create registers the service's receiver; without it the broadcasts below would reach no
        // receiver.
        Robolectric.buildService(MessageReceivingService.class).create().startCommand(0, 1);
        String send = MessageReceivingService.GCM_SEND_PERMISSION;
        app.sendBroadcast(new Intent(MessageReceivingService.ACTION_REGISTRATION).putExtra("registration_id", "tok-1"), send);
        Intent push = new Intent(MessageReceivingService.ACTION_RECEIVE).putExtra("msg", "Raid").putExtra("desc", "Defend");
        app.sendBroadcast(push, send);
        assertEquals(0, posted().size());
        // The token reaches the game, while the RECEIVE push sent in the foreground is not posted.
        assertEquals("tok-1", Launch.unity("singletons.didReceivePushToken", 1).get(0));

        controller.pause().stop();
        app.sendBroadcast(push, send);
        assertEquals(1, posted().size());
        assertOpensTheGame(posted().get(0), "Raid", "Defend");
    }
}
