/*
 * Reads device identifiers for reporting: build properties straight from android.os.Build,
 * secure-settings values through one lookup helper, a random UUID kept in encrypted preferences,
 * and the IMEI behind a phone-state permission check. Apart from the stored UUID nothing is kept
 * between calls. The settings, SOC and IMEI lookups fall back to an empty string instead of
 * throwing when a value is unavailable.
 */
package com.ixtefen.sdk.android.deviceId

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager

import androidx.core.content.edit
import androidx.core.telephony.TelephonyManagerCompat

import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.getCryptoSharedPreferences
import com.ixtefen.sdk.android.exts.getStorageNamePrefix
import com.ixtefen.sdk.android.permission.PermissionUtils

import java.util.UUID

/**
 * 由于需要上传设备信息，此处收集设备信息提供给APP和MSDK内部使用
 */
object DeviceFingerprint {

    val fingerprint: String
        get() {
            return Build.FINGERPRINT
        }

    val androidReleaseVersion: String
        get() {
            return Build.VERSION.RELEASE
        }

    val androidSdkVersion: Int
        get() {
            return Build.VERSION.SDK_INT
        }

    val deviceName: String
        get() {
            return Build.MODEL
        }

    val brandName: String
        get() {
            return Build.MANUFACTURER
        }

    val productName: String
        get() {
            return Build.PRODUCT
        }

    val buildDate: Long
        get() {
            return Build.TIME
        }

    val buildId: String
        get() {
            return Build.ID
        }

    val buildDisplay: String
        get() {
            return Build.DISPLAY
        }

    val cpuABIs: String
        get() {
            // The supported ABIs come in the platform's order of preference and are joined with
            // commas, so ["arm64-v8a", "armeabi-v7a"] becomes "arm64-v8a,armeabi-v7a".
            return Build.SUPPORTED_ABIS.joinToString(",")
        }

    val hardware: String
        get() {
            return Build.HARDWARE
        }

    private fun getSettingField(context: Context, fieldName: String): String {
        // Any exception from the content resolver lookup is swallowed, so getAndroidId,
        // getGcboosterUUID, getMqsUUID and getAdAAID return "" instead of crashing the caller.
        return try {
            Settings.Secure.getString(context.contentResolver, fieldName)
        } catch (ex: Exception) {
            ""
        }
    }

    fun getAndroidId(context: Context): String {
        return getSettingField(context, Settings.Secure.ANDROID_ID)
    }

    fun getRandomUUID(): String {
        val context = MSDK.application
        // The id is created on the first call and saved under "uuid", so later calls return the
        // same value until the stored preferences are cleared; a stored empty string counts as
        // missing and is replaced.
        return context.getCryptoSharedPreferences(MSDK.getStorageNamePrefix()).let { sp ->
            val key = "uuid"
            val uuid = sp.getString(key, "")
            if (!uuid.isNullOrEmpty()) {
                uuid
            } else {
                val random = UUID.randomUUID().toString()
                sp.edit {
                    putString(key, random)
                }
                random
            }
        }
    }

    fun getGcboosterUUID(context: Context): String {
        return getSettingField(context, "gcbooster_uuid")
    }

    fun getMqsUUID(context: Context): String {
        return getSettingField(context, "key_mqs_uuid")
    }

    fun getAdAAID(context: Context): String {
        return getSettingField(context, "ad_aaid")
    }

    val socManufacturer: String
        get() {
            // Build.SOC_MANUFACTURER and Build.SOC_MODEL exist only from API 31, so older devices
            // report "" for both SOC properties.
            return if (BuildEnv.Version.isAndroid12orAbove()) {
                Build.SOC_MANUFACTURER
            } else {
                ""
            }
        }
    val socModel: String
        get() {
            return if (BuildEnv.Version.isAndroid12orAbove()) {
                Build.SOC_MODEL
            } else {
                ""
            }
        }

    fun getImei(context: Context): String {
        // Without the phone-state permission the telephony service is never queried and "" is
        // returned.
        val permissionChecked = PermissionUtils.checkReadPhoneStatePermission(context)
        if (!permissionChecked) return ""

        try {
            val telephonyManager =
                context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            // A missing telephony service gives "", and a SecurityException thrown during the read
            // is caught, so the method also ends with "".
            return telephonyManager?.let { TelephonyManagerCompat.getImei(it) } ?: ""
        } catch (e: SecurityException) {
        }
        return ""
    }
}
