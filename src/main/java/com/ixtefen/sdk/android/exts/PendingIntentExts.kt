package com.ixtefen.sdk.android.exts

import android.app.PendingIntent
import com.ixtefen.sdk.android.BuildEnv

/**
 * The flags with FLAG_MUTABLE from Android 12 on, where every PendingIntent must say whether it
 * is mutable.
 */
fun Int.toMutable(): Int =
    if (BuildEnv.Version.isAndroid12orAbove()) this or PendingIntent.FLAG_MUTABLE else this
