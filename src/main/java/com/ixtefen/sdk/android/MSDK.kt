package com.ixtefen.sdk.android

import android.app.Application
import com.ixtefen.sdk.android.app.AppManager
import com.ixtefen.sdk.android.deviceId.DeviceIdManager
import com.ixtefen.sdk.android.utils.MetaDataProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Global entry point; its state is process-wide and shared by every caller.
 */
object MSDK {

    @JvmStatic
    val versionName: String
        get() = "5.13.1"

    /**
     * Assigned in MSDKInitializer.create; reading it before that throws.
     */
    lateinit var application: Application
        internal set

    @Volatile
    private lateinit var configs: MSDKConfigs

    @JvmStatic
    fun setConfigs(configs: MSDKConfigs) {
        MSDK.configs = configs
    }

    @JvmStatic
    fun getConfigs(): MSDKConfigs {
        // If setConfigs was never called, a default config is built and stored, so later calls
        // return that instance until setConfigs replaces it.
        if (!::configs.isInitialized) {
            configs = MSDKConfigs.Builder().build()
        }
        return configs
    }

    /**
     * This is the legacy API for getting device id. It has been replaced with [getGOPDeviceID]
     */
    @Deprecated("use getGOPDeviceID instead", ReplaceWith("getGOPDeviceID(callback)"))
    @JvmStatic
    fun getDeviceID(): Long {
        return DeviceIdManager.getLegacyDeviceId()
    }

    @JvmStatic
    fun getGOPDeviceID(callback: Callback<String>) {
        // The callback always runs on the main thread.
        GlobalScope.launch(Dispatchers.Main.immediate) {
            callback.onResult(
                Result.Success(
                    DeviceIdManager.getDeviceId()
                )
            )
            // The cached id is renewed once the server's refresh time has passed.
            DeviceIdManager.refreshDeviceId()
        }
    }

    @JvmStatic
    fun isPlatformAppInstalled(platformType: Int): Boolean {
        return AppManager.isInstalled(platformType)
    }

    @JvmStatic
    fun getChannelSource(): Int {
        return MetaDataProvider.getChannelSource()
    }

    enum class Environment(val value: Int) {
        PRODUCTION(0),
        TEST(1),
        DEV(2);

        companion object {
            // Unknown values fall back to the configured environment, or the default one when
            // setConfigs never ran
            @JvmStatic
            fun fromValue(value: Int): Environment {
                return entries.firstOrNull { it.value == value }
                    ?: getConfigs().environment
            }
        }
    }
}
