package com.ixtefen.sdk.android.model

import android.app.PendingIntent

/**
 * PendingIntent flags the SDK creates its intents with; see exts.toMutable for Android 12+.
 */
object PendingIntentFlag {
    const val UPDATE_CURRENT: Int = PendingIntent.FLAG_UPDATE_CURRENT
}
