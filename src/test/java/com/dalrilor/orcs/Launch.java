/*
 * Test helper that starts the app the way the launcher would, with the billing bind answered by a
 * given store. It also reads back the Unity messages the app logs under tag Unity.
 */
package com.dalrilor.orcs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInPlayStore;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as Android does, and reads what the game gets through UnitySendMessage. */
final class Launch {
    static final Intent BILLING_BIND = new Intent("com.android.vending.billing.InAppBillingService.BIND")
            .setPackage("com.android.vending");

    /** Launches with a store that sells nothing. */
    static ActivityController<? extends OrcsActivity> launch() throws ClassNotFoundException {
        return launch(new StandInPlayStore(RuntimeEnvironment.getApplication()));
    }

    /** The Play Store's part: binds the billing intent to store. Then the manifest's launcher activity comes up. */
    static ActivityController<? extends OrcsActivity> launch(StandInPlayStore store) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Any bindService whose intent equals BILLING_BIND connects to store.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BILLING_BIND,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launch intent, so a launcher that is not an
        // OrcsActivity fails asSubclass with a ClassCastException.
        Class<? extends OrcsActivity> launcher =
                Class.forName(main.getComponent().getClassName()).asSubclass(OrcsActivity.class);
        ActivityController<? extends OrcsActivity> activity = Robolectric.buildActivity(launcher, main).setup();
        // Runs the work posted to the main looper during start-up, so callers see its effects.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The messages sent so far to object.method, waiting up to five seconds for count of them. */
    static List<String> unity(String objectMethod, int count) throws InterruptedException {
        List<String> found = new ArrayList<>();
        // Each round rescans the whole log and rebuilds found; 100 rounds with 50 ms between them
        // make about five seconds. With count 0 the loop stops after one scan, and fewer than
        // count may be returned.
        for (int wait = 0; wait < 100 && found.size() < count; wait++) {
            if (wait > 0) Thread.sleep(50);
            found.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
                // A log line "singletons.didComplete: {...}" yields "{...}", with the name, colon
                // and space dropped.
                if (item.msg.startsWith(objectMethod + ": ")) found.add(item.msg.substring(objectMethod.length() + 2));
            }
        }
        return found;
    }
}
