// Plain stand-in for the Unity engine's player view (the engine is not rebuilt here): only the
// members this project calls. Messages to the game's scripts are written to the log.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        Log.i("Unity", "UnityPlayer created for " + context.getClass().getName());
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", "UnitySendMessage " + gameObject + "." + methodName + ": " + message);
    }

    /**
     * Only logs; Unity's player shuts the engine down here.
     */
    public void quit() {
        Log.i("Unity", "UnityPlayer quit");
    }
}
