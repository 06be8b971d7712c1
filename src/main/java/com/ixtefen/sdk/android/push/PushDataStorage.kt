/*
 * Persists the last push registration token and the chosen push platform in encrypted
 * SharedPreferences. The preferences name comes from the SDK storage prefix.
 */
package com.ixtefen.sdk.android.push

import android.content.SharedPreferences
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.getCryptoSharedPreferences
import com.ixtefen.sdk.android.exts.getStorageNamePrefix
import com.ixtefen.sdk.android.push.model.PushConfig

class PushDataStorage {

    companion object {
        private const val KEY_LAST_REGISTRATION_TOKEN = "fcm_last_token"
        private const val KEY_PLATFORM_TYPE = "fcm_platform_type"

        /**
         * Shared by all instances; its platform is the fallback when no platform has been stored
         * yet.
         */
        var config: PushConfig = PushConfig.Builder().build()
    }

    private val name = MSDK.getStorageNamePrefix() + ".fcm"
    private val sharedPrefs = MSDK.application.getCryptoSharedPreferences(name)

    fun getLastRegisteredToken(): String {
        // Returns an empty string when no token has been stored.
        return sharedPrefs.getString(KEY_LAST_REGISTRATION_TOKEN, "") ?: ""
    }

    // Stores the last registered push token
    fun setLastRegisteredToken(value: String) {
        val editor = sharedPrefs.edit()
        editor.putString(KEY_LAST_REGISTRATION_TOKEN, value)
        // apply() writes asynchronously, but the in-memory value can be read back at once.
        editor.apply()
    }

    fun getPlatform(): PushConfig.Platform {
        val defaultType = config.platform.type
        val value = sharedPrefs.getInt(KEY_PLATFORM_TYPE, defaultType)
        // Any stored value other than the BEEPOST type, including unknown ones, maps to FIREBASE.
        return when (value) {
            PushConfig.Platform.BEEPOST.type -> PushConfig.Platform.BEEPOST
            else -> PushConfig.Platform.FIREBASE
        }
    }

    fun setPlatform(value: PushConfig.Platform) {
        val editor = sharedPrefs.edit()
        editor.putInt(KEY_PLATFORM_TYPE, value.type)
        editor.apply()
    }
}
