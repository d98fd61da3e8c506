// Stand-in for the Unity engine's UnityPlayer, which no registry serves: UnitySendMessage logs
// each message that the game would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Unity would call the named method on that game object; this only logs.
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
