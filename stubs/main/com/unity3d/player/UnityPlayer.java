/*
 * Stand-in for Unity's engine (com.unity3d.player.UnityPlayer), which is not served. It only logs
 * each message that the plug-in sends to a Unity object, under the tag "Unity".
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
