/*
 * Only a constructor; every call runs LocalyticsSession's code here.
 */
package com.localytics.android;

import android.content.Context;

/** Stand-in for the Localytics session with in-app messaging; here it is the plain session. */
public class LocalyticsAmpSession extends LocalyticsSession {
    public LocalyticsAmpSession(Context context, String appKey) {
        super(context, appKey);
    }
}
