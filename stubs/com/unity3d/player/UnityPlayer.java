/*
 * Runs no engine, so UnitySendMessage reaches no GameObject and never fails.
 */
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player (the engine is not part of this project): a blank view
 * for the activity, and UnitySendMessage, which writes each message that the game would get to
 * the Android log under the tag "Unity" as "object.method: message".
 */
public class UnityPlayer extends FrameLayout {
    public static final String TAG = "Unity";

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i(TAG, object + "." + method + ": " + message);
    }
}
