package com.ixtefen.gmsdkunity;

import android.app.Activity;

import com.ixtefen.sdk.android.gson.GsonFactory;
import com.ixtefen.sdk.android.log.Logger;
import com.unity3d.player.UnityPlayer;

/**
 * The bridge's link to Unity: the game activity Unity runs in, the log, and the messages that
 * carry results back to the game.
 */
public class SdkUnity {

    /**
     * The game object that receives every message; the method called on it is the MsgType's name.
     */
    public static final String GAME_OBJECT = "MSDKCallback";

    /**
     * Null while Unity has no activity.
     */
    public static Activity getGameActivity() {
        return UnityPlayer.currentActivity;
    }

    public static void log(String message) {
        Logger.d(message);
    }

    /**
     * Sends the result as JSON (its public fields) to the game's method for the type.
     */
    public static void sendToGame(MsgType type, Object result) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, type.name(), GsonFactory.INSTANCE.getGson().toJson(result));
    }
}
