/*
 * Wraps a Localytics AMP session so callers can open, close and upload analytics around the app
 * lifecycle and tag events, screens and purchases. init must run before startAnalyticServices,
 * which builds the session that every other method uses, so any of those calls made earlier reach
 * a null session. Event attributes arrive as a JSON object string and are flattened into a string
 * map before tagging.
 */
package com.dalrilor.orcs;

import android.content.Context;

import com.localytics.android.LocalyticsAmpSession;
import com.localytics.android.LocalyticsSession;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalyticsAdapter {

    private LocalyticsAmpSession _localyticsSession;
    private Context _appContext;

    public void init(Context appContext){
        _appContext = appContext;
    }

    public void startAnalyticServices(String appToken) {

        // The session is built from the context stored by init, so init has to be called first.
        _localyticsSession = new LocalyticsAmpSession(_appContext, appToken);

        _localyticsSession.open();
        _localyticsSession.upload();

        // Disable internal LocalyticsSession debug logging
        LocalyticsSession.setLoggingEnabled(false);
    }

    public void onUserIdLoad(String userId) {
        _localyticsSession.setCustomerId(userId);
    }

    public void onPause() {
        // Detach, close, then upload, so the data from the session just closed is sent.
        _localyticsSession.detach();
        _localyticsSession.close();
        _localyticsSession.upload();
    }

    public void onResume() {
        _localyticsSession.open();
        _localyticsSession.upload();
    }

    public void onExit() {
        _localyticsSession.detach();
        _localyticsSession.close();
        _localyticsSession.upload();
    }

    public void sendEvent(String eventName) {
        _localyticsSession.tagEvent(eventName);
    }

    public void sendEvent(String eventName, String argsAsJson) {
        // A LinkedHashMap keeps the attributes in the order the JSON keys are iterated.
        Map<String, String> map = new LinkedHashMap<String, String>();
        try {
            JSONObject jObject = new JSONObject(argsAsJson);
            Iterator<String> keys = jObject.keys();
            while( keys.hasNext() ){
                String key = keys.next();
                // Each value is stored as its toString form, so numbers and nested objects are
                // sent as text, for example {"level":3} gives "level" mapped to "3".
                map.put(key, jObject.get(key).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed JSON drops the whole event rather than tagging it without attributes.
            return;
        }
        _localyticsSession.tagEvent(eventName, map);
    }

    public void sendScreen(String screenName) {
        _localyticsSession.tagScreen(screenName);
    }

    public void sendRevenue(String argsAsJson, int valueUSD) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        try {
            JSONObject jObject = new JSONObject(argsAsJson);
            Iterator<String> keys = jObject.keys();
            while( keys.hasNext() ){
                String key = keys.next();
                map.put(key, jObject.get(key).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Revenue is tagged as an event named "purchase", with valueUSD passed as the final
        // argument together with the attribute map.
        _localyticsSession.tagEvent("purchase", map, null, valueUSD);
    }
}
