/*
 * Bridges Google Cloud Messaging to the game through GCM's broadcast intents. register asks GCM
 * for a token and can run without the service; once the service is created, its receiver takes
 * REGISTRATION answers, passing any token to Unity, and RECEIVE pushes, which postNotification
 * shows only while OrcsActivity.inBackground is set. The receiver lives from onCreate to
 * onDestroy, so pushes arrive only while the service exists.
 */
package com.dalrilor.orcs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Push messages through Google Cloud Messaging, spoken with GCM's broadcast intents. While the
 * service runs it receives GCM's REGISTRATION answers (the push token goes to the Unity object
 * "singletons" as didReceivePushToken) and RECEIVE messages (posted as notifications while the game
 * is in the background).
 */
public class MessageReceivingService extends Service {
    static final String GCM_PACKAGE = "com.google.android.gms";
    static final String GCM_SEND_PERMISSION = "com.google.android.c2dm.permission.SEND";
    static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * Shared by every notification this class posts and incremented before use, so ids run 1, 2, 3
     * and each push gets its own id instead of replacing the last.
     */
    private static int lastNotificationId = 0;

    private final BroadcastReceiver gcmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only REGISTRATION and RECEIVE pass the filter, so the else branch handles RECEIVE. A
            // failed registration carries no registration_id, only error, which is logged, and
            // nothing goes to Unity.
            if (ACTION_REGISTRATION.equals(intent.getAction())) {
                String token = intent.getStringExtra("registration_id");
                Log.i("Orcs-Push", "registration: " + token + " error: " + intent.getStringExtra("error"));
                if (token != null)
                    UnityPlayer.UnitySendMessage("singletons", "didReceivePushToken", token);
            } else if (OrcsActivity.inBackground) {
                postNotification(intent.getStringExtra("msg"), intent.getStringExtra("desc"),
                        new Intent(context, OrcsActivity.class), context);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(ACTION_REGISTRATION);
        filter.addAction(ACTION_RECEIVE);
        // With this permission argument, only senders holding GCM's SEND permission can deliver
        // these broadcasts.
        registerReceiver(gcmReceiver, filter, GCM_SEND_PERMISSION, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system recreates the service after killing it, and onCreate registers the receiver
        // again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pairs with onCreate's registerReceiver, so the registration does not outlive the
        // service.
        unregisterReceiver(gcmReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    /**
     * Asks GCM for a push token for the game's activity. requestCode is that of the PendingIntent
     * that tells GCM which app asks.
     */
    public static void register(int requestCode) {
        // The context is OrcsActivity.sharedActivity, so this must run after the activity has set
        // it.
        Context context = OrcsActivity.sharedActivity;
        Intent registration = new Intent(ACTION_REGISTER).setPackage(GCM_PACKAGE);
        // The PendingIntent wraps an empty Intent and serves only to name the app that created it.
        registration.putExtra("app", PendingIntent.getBroadcast(context, requestCode, new Intent(), 0));
        registration.putExtra("sender", context.getString(R.string.gcm_sender_id));
        context.startService(registration);
    }

    /** Posts a notification titled msg with text desc; tapping it opens gotoIntent and clears it. */
    public static void postNotification(String msg, String desc, Intent gotoIntent, Context context) {
        Notification notification = new Notification.Builder(context)
                .setContentTitle(msg)
                .setContentText(desc)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentIntent(PendingIntent.getActivity(context, 0, gotoIntent, 0))
                .setAutoCancel(true)
                .build();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(++lastNotificationId, notification);
    }
}
