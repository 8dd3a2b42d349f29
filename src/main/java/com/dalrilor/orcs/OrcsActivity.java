/*
 * Hosts the Unity player and exposes billing, HTTP loaders, a wake lock and local notifications to
 * callers through the static sharedActivity reference. onCreate wires everything up: the
 * preferences store, BillingService, Loader, the message receiving service, the analytics adapter
 * and the wake lock, so the other methods rely on it having run. Timed notifications are scheduled
 * with AlarmManager and recorded in preferences as a JSON object keyed by id, next to a counter
 * that supplies each alarm's request code. removeTimedNotification reads that record back to
 * cancel the matching alarm. CreateMessage receives the alarms and posts a notification only while
 * inBackground is true, which onStop and onDestroy set and onResume clears.
 */
package com.dalrilor.orcs;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Window;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrcsActivity extends UnityPlayerNativeActivity {
    /**
     * Starts true, so alarms that fire before any resume still post, and it is read from the
     * CreateMessage receiver.
     */
    public static Boolean inBackground = true;
    /**
     * Set in onCreate and cleared in onDestroy, so static helpers such as runOnUIThread work only
     * while an instance exists.
     */
    public static OrcsActivity sharedActivity = null;
    /**
     * Created in onCreate; acquireWakeLock and releaseWakeLock assume it is already set.
     */
    private static PowerManager.WakeLock _wakeLock = null;
    /**
     * Holds the JSON record of pending notifications and the last request code, under the two keys
     * below.
     */
    public static SharedPreferences pendingMessages;

    /**
     * The default is 0 and the value is incremented before use, so the first alarm gets request
     * code 1.
     */
    private static String kLastIntentCodeKey = "last_intent_code";
    private static String kPendingIntentCodeKey = "pending_intent_code";

    NotificationManager _notificationManager;

    public LocalyticsAdapter localyticsAdapter;

    /*----------------------------------------------------------------------------------------*/
    /*                                        GUI                                             */
    /*----------------------------------------------------------------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        sharedActivity = this;

        // On API levels above GINGERBREAD the store is reopened with MODE_MULTI_PROCESS, so writes
        // made by other processes are reloaded.
        pendingMessages = getSharedPreferences("MessagesFile", Context.MODE_PRIVATE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
            pendingMessages = getSharedPreferences("MessagesFile", Context.MODE_MULTI_PROCESS);

        _billingService = new BillingService();
        _billingService.init(this);

        Loader.onCreate(this);
        this.startService(new Intent(this, MessageReceivingService.class));

        // Window features must be requested before content is added, so this call precedes
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);

        localyticsAdapter = new LocalyticsAdapter();
        localyticsAdapter.init(this);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Wake locks are reference counted by default, and the isHeld checks below keep it held at
        // most once, so one release frees it.
        _wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "ovk-download");
    }

    @Override
    public void onStop() {
        inBackground = true;
        super.onStop();
    }

    @Override
    public void onResume() {
        inBackground = false;
        super.onResume();
    }
    /**
     * getActionBar exists only from HONEYCOMB onward, hence the target annotation.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void disableActionBar() {
        getActionBar().hide();
    }

    public static void runOnUIThread(Runnable r) {
        // Posts r to the main thread; callers must run while sharedActivity is non-null.
        sharedActivity.runOnUiThread(r);
    }

    /*----------------------------------------------------------------------------------------*/
    /*                                  GOOGLE PLAY SERVICES                                  */
    /*----------------------------------------------------------------------------------------*/

    BillingService _billingService;

    @Override
    protected void onDestroy() {
        sharedActivity = null;
        inBackground = true;

        // The field is cleared after destroy, so the service is torn down at most once per
        // instance.
        if (_billingService != null){
            _billingService.destroy();
            _billingService = null;
        }
        // Frees the wake lock so it is not left held once the activity is gone.
        releaseWakeLock();

        super.onDestroy();
    }

    // Google Play activity callback
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is handed to BillingService, whatever its requestCode.
        _billingService.onActivityResult(requestCode, resultCode, data);
    }

    public void queryProductDetails(String[] ids) {
        Log.d("Orcs", "queryProductDetails called with val: " + Arrays.toString(ids));
        _billingService.queryProductDetails(ids);
    }

    public void purchaseItem(String productId) {
        Log.d("Orcs", "purchase item called with val: " + productId);
        _billingService.purchaseProduct(productId);
    }

    public void processPendingPurchases() {
        Log.d("Orcs", "processPendingPurchases called");
        _billingService.processPendingPurchases();
    }

    public void finalizeTransaction(String purchaseToken) {
        Log.d("Orcs", "finalize transaction: " + purchaseToken);
        _billingService.finalizePurchase(purchaseToken);
    }

    /*----------------------------------------------------------------------------------------*/
    /*                                      LOADER                                            */
    /*----------------------------------------------------------------------------------------*/

    public void acquireWakeLock(){
        if(!_wakeLock.isHeld())
            _wakeLock.acquire();
    }

    public void releaseWakeLock(){
        if(_wakeLock.isHeld())
            _wakeLock.release();
    }

    public int createInternalLoader(String url, byte[] body, String[] headersKeys, String[] headersVals, float timeout, String httpMethod, String cacheDir){
        // Returns the identifier that destroyInternalLoader later takes to remove the loader.
        return Loader.createInternalLoader(url, body, headersKeys, headersVals, timeout, httpMethod, cacheDir);
    }

    public boolean destroyInternalLoader(int identifier){
        return Loader.destroyInternalLoader(identifier);
    }

    /*----------------------------------------------------------------------------------------*/
    /*                                    LOCAL NOTIFICATIONS                                 */
    /*----------------------------------------------------------------------------------------*/

    public void registerPushToken(){
        //Register for push token
        Log.d("Orcs", "registerPushToken");
        MessageReceivingService.register(0);
    }

    public String getLocalNotifications(){
        // Returns the raw JSON of pending notifications keyed by id, for example
        // {"a":{"code":1,...}}, or "{}" when none has been stored.
        return pendingMessages.getString(kPendingIntentCodeKey, "{}");
    }

    /**
     * Schedules a wall-clock alarm that wakes the device at time (milliseconds since the epoch),
     * records its details under id, and returns the request code used.
     */
    public int registerTimedNotification(long time, String id, String message, String messageSmall, String description, String userData, int removeType){

        AlarmManager am=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(this, CreateMessage.class);

        i.putExtra("id", id);
        i.putExtra("msg",message);
        i.putExtra("msgSml", messageSmall);
        i.putExtra("desc", description);
        i.putExtra("type", removeType);
        i.putExtra("userData", userData);

        int intentCode = pendingMessages.getInt(kLastIntentCodeKey, 0);
        // With a stored counter of 4 this alarm uses code 5, and 5 is written back below, so each
        // registration gets a new PendingIntent instead of replacing an earlier one.
        intentCode++;

        PendingIntent pi = PendingIntent.getBroadcast(this, intentCode, i, 0);
        am.set(AlarmManager.RTC_WAKEUP,time, pi);

        //store tag id and the message we sent in local storage
        String pendingIntentStr = pendingMessages.getString(kPendingIntentCodeKey, "{}");

        JSONObject jo = null;
        try {
            jo = new JSONObject(pendingIntentStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, Object> pendingIntentInfo = new HashMap<String, Object>();
        pendingIntentInfo.put("id", id);
        pendingIntentInfo.put("msg", message);
        pendingIntentInfo.put("msgSml", messageSmall);
        pendingIntentInfo.put("desc", description);
        pendingIntentInfo.put("code", intentCode);
        pendingIntentInfo.put("type", removeType);
        pendingIntentInfo.put("userData", userData);

        JSONObject currentInfo = new JSONObject(pendingIntentInfo);

        try {
            // put replaces any earlier entry stored under the same id.
            jo.put(id, currentInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The counter and the record are written together in one synchronous commit.
        SharedPreferences.Editor editor = pendingMessages.edit();
        editor.putInt(kLastIntentCodeKey, intentCode);
        editor.putString(kPendingIntentCodeKey, jo.toString());
        editor.commit();

        Log.i("Orcs-Notif", "registering notification at: " + time + " id = " + id);
        return intentCode;
    }

    public void goToHome(){
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK is set so the home screen opens in its own task.
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    public void removeTimedNotification(String id){
        Log.i("Orcs-Notif", "removing id = " + id);

        //get the pending intent info from prefs
        String pendingIntentStr = pendingMessages.getString(kPendingIntentCodeKey, "{}");

        JSONObject baseJO = null, jo = null;
        try {
            baseJO = new JSONObject(pendingIntentStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // getJSONObject throws when id is absent, leaving jo null, so the removal below is
            // skipped.
            jo = baseJO.getJSONObject(id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(jo != null){
            int intentCode = 0;
            Intent i1 = new Intent(this, CreateMessage.class);

            try {
                i1.putExtra("id", id);
                i1.putExtra("msg"        , jo.getString("msg"));
                i1.putExtra("msgSml"     , jo.getString("msgSml"));
                i1.putExtra("desc"       , jo.getString("desc"));
                i1.putExtra("type"       , jo.getInt("type"));
                i1.putExtra("userData"   , jo.getString("userData"));

                intentCode = jo.getInt("code");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A bare intent is enough to match: PendingIntent lookup compares the component,
            // action, data and categories plus the request code, and ignores extras, so this finds
            // the alarm set in registerTimedNotification.
            Intent intent = new Intent(this, CreateMessage.class);
            PendingIntent sender = PendingIntent.getBroadcast(this, intentCode, intent, 0);

            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

            alarmManager.cancel(sender);

            // Only this id's entry is removed; the request code counter is left as it is.
            baseJO.remove(id);

            SharedPreferences.Editor editor = pendingMessages.edit();

            editor.putString(kPendingIntentCodeKey, baseJO.toString());
            editor.commit();
        }
    }

    /**
     * Fired by the alarms set in registerTimedNotification, with the details carried as intent
     * extras.
     */
    public static class CreateMessage extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i("Orcs-Notif", "notif call for = " + intent.getStringExtra("id"));

            // While the activity is in the foreground the alarm posts nothing, and its record
            // stays in preferences.
            if(inBackground == true){
                Log.i("Orcs-Notif", "posting notification");

                String msg = intent.getStringExtra("msg"),
                        desc = intent.getStringExtra("desc");

                Intent gotoIntent = new Intent(context, OrcsActivity.class);

                // gotoIntent targets OrcsActivity and is handed to postNotification along with the
                // message and description.
                MessageReceivingService.postNotification(msg, desc, gotoIntent, context);
            }
        }
    }
}
