package com.ixtefen.sdk.android.exts

import android.app.NotificationManager
import android.content.Context

fun Context.getNotificationManager(): NotificationManager? =
    getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

// Read both as a property and through its getter, so the property's JVM getter is renamed.
val Context.notificationManager: NotificationManager?
    @JvmName("notificationManager") get() = getNotificationManager()
