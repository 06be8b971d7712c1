// Stand-in for Google Play Games Services v2 (games.PlayGamesSdk), which is not served by Maven Central: only the
// members the SDK calls. It signs in whoever asks.
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    static volatile Context context;

    /** Sets Play Games up; PlayGames' clients work after this. */
    public static void initialize(Context context) {
        PlayGamesSdk.context = context.getApplicationContext();
    }
}
