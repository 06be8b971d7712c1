// Stand-in for Unity's player (the engine is not rebuilt): the game activity and the messages to the game.
package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player (the engine is not rebuilt): the game activity Unity would hold, and
 * the messages that reach the game, printed as they come.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
