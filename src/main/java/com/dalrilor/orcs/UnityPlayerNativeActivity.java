/*
 * Fills this activity's window with one UnityPlayer view built on the activity, so the engine's
 * view is the whole screen.
 */
package com.dalrilor.orcs;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * The app's start glue: creates the Unity engine's view and shows it. It is based on
 * android.app.Activity rather than NativeActivity, because the engine's native side is a
 * stand-in here (stubs/) and NativeActivity, which loads native code, can't run without it.
 */
public class UnityPlayerNativeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(new UnityPlayer(this));
    }
}
