// Stand-in for Unity's UnityPlayer, which Unity supplies in a game: only the members that the plug-in calls.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String function, String message) {
        Log.i("UnityPlayer", "UnitySendMessage(" + gameObject + ", " + function + ", " + message + ")");
    }
}
