/*
 * Ignores the Context and never stores records on the device, so anything tagged but not uploaded
 * is lost with the object, unlike the real SDK, which keeps sessions on the device until they
 * upload.
 */
package com.localytics.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Localytics analytics session (the service is not part of this project). What is
 * tagged while the session is open is kept, and upload hands it on: each record is written to the
 * Android log under the tag "Localytics" as "upload {app, ...record}", then dropped.
 */
public class LocalyticsSession {
    public static final String TAG = "Localytics";
    private static boolean loggingEnabled = true;

    private final String appKey;
    private final List<JSONObject> records = new ArrayList<>();
    private boolean open = false;

    public LocalyticsSession(Context context, String appKey) {
        this.appKey = appKey;
    }

    /** Turns the session's own debug lines on or off; uploads are written either way. */
    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public void open() {
        open = true;
        keep("session", "open");
    }

    public void close() {
        keep("session", "close");
        open = false;
    }

    /** Lets go of the activity that the session was attached to; the stand-in holds none. */
    public void detach() {
        if (loggingEnabled) Log.d(TAG, "detach");
    }

    public void setCustomerId(String customerId) {
        keep("customerId", customerId);
    }

    public void tagEvent(String event) {
        tagEvent(event, null);
    }

    public void tagEvent(String event, Map<String, String> attributes) {
        tagEvent(event, attributes, null, 0);
    }

    public void tagEvent(String event, Map<String, String> attributes, List<String> customDimensions, long value) {
        JSONObject record = keep("event", event);
        try {
            if (record != null && attributes != null) record.put("attributes", new JSONObject(attributes));
            if (record != null && value != 0) record.put("value", value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void tagScreen(String screen) {
        keep("screen", screen);
    }

    public void upload() {
        for (JSONObject record : records) {
            Log.i(TAG, "upload " + record);
        }
        records.clear();
    }

    private JSONObject keep(String key, String value) {
        if (!open) {
            if (loggingEnabled) Log.d(TAG, "session closed, dropped " + key + " " + value);
            return null;
        }
        try {
            JSONObject record = new JSONObject().put("app", appKey).put(key, value);
            records.add(record);
            return record;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
