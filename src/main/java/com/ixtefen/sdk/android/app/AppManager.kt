/*
 * Tells whether a platform's own app is on the device: the platform type selects package names
 * from a fixed table, and the package manager is asked about each one.
 */
package com.ixtefen.sdk.android.app

import android.content.pm.PackageManager
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.model.PlatformType

object AppManager {

    /**
     * Package names of the apps of each platform.
     */
    private val platformPackages = mapOf(
        PlatformType.FACEBOOK to listOf("com.facebook.katana", "com.facebook.lite"),
        PlatformType.TWITTER to listOf("com.twitter.android"),
        PlatformType.GOOGLE to listOf("com.google.android.gms"),
        PlatformType.GOOGLE_PLAY_GAMES to listOf("com.google.android.play.games"),
        PlatformType.LINE to listOf("jp.naver.line.android"),
        PlatformType.VK to listOf("com.vkontakte.android"),
        PlatformType.INSTAGRAM to listOf("com.instagram.android"),
        PlatformType.WHATSAPP to listOf("com.whatsapp"),
        PlatformType.TELEGRAM to listOf("org.telegram.messenger"),
        PlatformType.TIKTOK to listOf("com.zhiliaoapp.musically", "com.ss.android.ugc.trill"),
    )

    /**
     * True when an app of the platform is installed; false for a platform without an app.
     */
    fun isInstalled(platformType: Int): Boolean {
        val packageManager = MSDK.application.packageManager
        // An unmapped platform gets an empty list, so any gives false; otherwise any stops at the
        // first installed package, e.g. TIKTOK checks com.zhiliaoapp.musically before
        // com.ss.android.ugc.trill.
        return platformPackages[platformType].orEmpty().any {
            try {
                packageManager.getPackageInfo(it, 0)
                true
            } catch (_: PackageManager.NameNotFoundException) {
                false
            }
        }
    }
}
