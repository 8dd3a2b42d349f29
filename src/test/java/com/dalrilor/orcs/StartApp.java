/*
 * Launches the app under Robolectric and prints the launcher activity, whether it resumed, the
 * content view class, the billing bind with its connection state, and the next started service; it
 * asserts nothing.
 */
package com.dalrilor.orcs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Starts the app under Robolectric as Android does, prints what came up and ends (see README). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OrcsActivity activity = Launch.launch().get();

        ShadowApplication system = shadowOf(app);
        ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println("launcher activity: " + activity.getComponentName().flattenToShortString()
                + (OrcsActivity.inBackground ? " (not resumed)" : " (resumed)"));
        System.out.println("content view:      " + content.getChildAt(0).getClass().getName());
        // Started services come back in start order: the billing bind first, then
        // MessageReceivingService.
        System.out.println("billing bind:      " + system.getNextStartedService()
                + (activity._billingService.mService != null ? ", connected" : ", not connected"));
        System.out.println("started service:   " + system.getNextStartedService().getComponent().flattenToShortString());
    }
}
