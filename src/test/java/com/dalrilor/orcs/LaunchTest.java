/*
 * Checks what a normal launch sets up: the Unity view as content, the shared activity, the billing
 * connection, the started services, the wake lock and analytics. It also checks the activity's
 * smaller platform helpers: hiding the action bar, running on the UI thread and going home.
 */
package com.dalrilor.orcs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchShowsUnityAndStartsItsServices() throws Exception {
        OrcsActivity activity = Launch.launch().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertSame(activity, OrcsActivity.sharedActivity);
        assertNotNull(activity._billingService.mService);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Started services come back in start order: first the billing bind, then
        // MessageReceivingService.
        assertTrue(app.getNextStartedService().filterEquals(Launch.BILLING_BIND));
        assertEquals(MessageReceivingService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
        assertNotNull(activity.localyticsAdapter);
    }

    @Test
    public void actionBarHomeAndUiThread() throws Exception {
        OrcsActivity activity = Launch.launch().get();

        activity.disableActionBar();
        assertFalse(activity.getActionBar().isShowing());

        AtomicReference<Thread> ranOn = new AtomicReference<>();
        // The call comes from a plain thread, yet the runnable must run on the main thread, here
        // when the main looper idles after join.
        Thread caller = new Thread(() -> OrcsActivity.runOnUIThread(() -> ranOn.set(Thread.currentThread())));
        caller.start();
        caller.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), ranOn.get());

        activity.goToHome();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // The flags must be exactly FLAG_ACTIVITY_NEW_TASK, with no other flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
    }
}
