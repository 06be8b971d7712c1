/*
 * Answers questions about the running build: whether the host app is debuggable, and the device's
 * release name and API level checks.
 */
package com.ixtefen.sdk.android

import android.content.pm.ApplicationInfo
import android.os.Build

object BuildEnv {

    /**
     * True when the host app is built debuggable; false before MSDK.application is set.
     */
    fun isDebuggable(): Boolean = runCatching {
        // Parsed as (flags and FLAG_DEBUGGABLE) != 0, because the infix and binds tighter than !=;
        // any exception reading MSDK.application falls back to the false default.
        MSDK.application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }.getOrDefault(false)

    object Version {
        val releaseName: String get() = Build.VERSION.RELEASE.orEmpty()

        fun isAndroid5Above() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
        fun isAndroid6orAbove() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        fun isAndroid7orAbove() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
        // O_MR1 is API 27 (Android 8.1), so this is false on 8.0, where isAndroid8orAbove is true.
        fun isAndroid8Above() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
        fun isAndroid8orAbove() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        fun isAndroid9orAbove() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        fun isAndroid10orAbove() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        fun isAndroid11orAbove() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        fun isAndroid12orAbove() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        fun isAndroid13orAbove() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    }
}
