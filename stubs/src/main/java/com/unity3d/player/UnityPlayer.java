package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Stand-in for Unity's player view (the Unity engine is not rebuilt here): a plain view, and
 * UnitySendMessage logs each message to the game under the tag "Unity".
 */
public class UnityPlayer extends FrameLayout {

    public UnityPlayer(Context context) {
        super(context);
    }

    /**
     * Only logs; Unity calls the named GameObject's method.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String args) {
        Log.i("Unity", gameObject + "." + methodName + "(" + args + ")");
    }
}
