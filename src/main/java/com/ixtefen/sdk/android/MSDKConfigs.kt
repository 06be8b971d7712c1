/*
 * Holds the SDK settings in an immutable object that can only be made through its nested Builder.
 * The Builder starts from defaults, each setter returns the same Builder for chaining, and build
 * resolves the debug flag and passes every field to the private constructor. newBuilder goes the
 * other way and preloads a Builder with an existing object's values, so a copy can be changed and
 * rebuilt. GuestLoginConfigs is a separate mutable holder whose chained setters change the
 * instance in place.
 */
package com.ixtefen.sdk.android

import com.ixtefen.sdk.android.MSDK.Environment
import java.util.concurrent.TimeUnit

/**
 * The constructor is private, so Builder.build is the only way to get an instance, and every
 * property is read-only after that.
 */
class MSDKConfigs private constructor(
    val enableDebug: Boolean,
    val overrideHost: String,
    val overrideOAuthHost: String,
    val appKey: String,
    val environment: Environment,
    val customStorageNamePrefix: String,
    val enablePermissionRationaleDialog: Boolean,
    val loadingIndicatorEnable: Boolean,
    val facebookGraphApiVersion: String,
    val inspectTokenInterval: Long,
    val refreshTokenInterval: Long,
    val guestLoginConfigs: GuestLoginConfigs
) {

    /**
     * Every field is copied back, so build on the result yields equal values unless a setter is
     * called in between. enableDebug is already resolved here, so the copy keeps it fixed and does
     * not fall back to BuildEnv again. The intervals are always positive, so the override setters
     * keep them as they are. The same GuestLoginConfigs reference is passed on, so changing it
     * through either object affects both.
     */
    fun newBuilder(): Builder {
        return Builder().setDebugEnable(enableDebug)
            .overrideHost(overrideHost)
            .overrideOAuthHost(overrideOAuthHost)
            .setAppKey(appKey)
            .setEnvironment(environment)
            .setStorageNamePrefix(customStorageNamePrefix)
            .setPermissionRationaleDialogEnable(enablePermissionRationaleDialog)
            .setLoadingIndicatorEnable(loadingIndicatorEnable)
            .setFacebookGraphApiVersion(facebookGraphApiVersion)
            .overrideInspectTokenInterval(inspectTokenInterval)
            .overrideRefreshTokenInterval(refreshTokenInterval)
            .setGuestLoginConfigs(guestLoginConfigs)
    }

    class Builder {

        /**
         * Null means the flag was never set, and build then uses BuildEnv.isDebuggable(); an
         * explicit false is kept as false.
         */
        private var enableDebug: Boolean? = null
        private var overrideHost: String = ""
        private var overrideOAuthHost: String = ""
        private var customStorageNamePrefix: String = ""
        private var appKey: String = ""
        private var environment = Environment.PRODUCTION
        private var enablePermissionRationaleDialog: Boolean = true
        private var loadingIndicatorEnable: Boolean = true
        private var facebookGraphApiVersion: String = ""
        /**
         * One hour is 3,600,000 ms. It is also the value restored when a non-positive interval is
         * passed.
         */
        private val defaultInspectTokenInterval = TimeUnit.HOURS.toMillis(1)
        /**
         * Two days is 172,800,000 ms.
         */
        private val defaultRefreshTokenInterval = TimeUnit.DAYS.toMillis(2)
        private var inspectTokenInterval: Long = defaultInspectTokenInterval
        private var refreshTokenInterval: Long = defaultRefreshTokenInterval
        private var guestLoginConfigs: GuestLoginConfigs = GuestLoginConfigs()

        fun setDebugEnable(enable: Boolean): Builder {
            this.enableDebug = enable
            return this
        }

        fun overrideHost(host: String): Builder {
            this.overrideHost = host
            return this
        }

        fun overrideOAuthHost(host: String): Builder {
            this.overrideOAuthHost = host
            return this
        }

        fun setStorageNamePrefix(prefix: String): Builder {
            this.customStorageNamePrefix = prefix
            return this
        }

        fun setAppKey(key: String): Builder {
            this.appKey = key
            return this
        }

        fun setEnvironment(environment: Environment): Builder {
            this.environment = environment
            return this
        }

        fun setPermissionRationaleDialogEnable(enable: Boolean): Builder {
            this.enablePermissionRationaleDialog = enable
            return this
        }

        fun setLoadingIndicatorEnable(enable: Boolean): Builder {
            this.loadingIndicatorEnable = enable
            return this
        }

        fun setFacebookGraphApiVersion(version: String): Builder {
            this.facebookGraphApiVersion = version
            return this
        }

        /**
         * A value of zero or below does not keep an earlier override. It resets to the default, so
         * 0 or -5 gives 3,600,000 ms.
         */
        fun overrideInspectTokenInterval(interval: Long): Builder {
            this.inspectTokenInterval =
                if (interval <= 0L) defaultInspectTokenInterval else interval
            return this
        }

        /**
         * The same rule applies here: a non-positive value gives 172,800,000 ms.
         */
        fun overrideRefreshTokenInterval(interval: Long): Builder {
            this.refreshTokenInterval =
                if (interval <= 0L) defaultRefreshTokenInterval else interval
            return this
        }

        fun setGuestLoginConfigs(configs: GuestLoginConfigs): Builder {
            this.guestLoginConfigs = configs
            return this
        }

        /**
         * Each call makes a new object from the Builder's current fields, so the Builder can be
         * reused after build.
         */
        fun build(): MSDKConfigs {
            return MSDKConfigs(
                enableDebug ?: BuildEnv.isDebuggable(),
                overrideHost,
                overrideOAuthHost,
                appKey,
                environment,
                customStorageNamePrefix,
                enablePermissionRationaleDialog,
                loadingIndicatorEnable,
                facebookGraphApiVersion,
                inspectTokenInterval,
                refreshTokenInterval,
                guestLoginConfigs
            )
        }
    }

    /**
     * By default both cloud and local backup are enabled, backup file verification is off and the
     * custom file name is empty.
     */
    class GuestLoginConfigs() {
        private var customExternalFileName: String = ""
        private var enableCloudBackup: Boolean = true
        private var enableLocalBackup: Boolean = true
        private var enableBackupFileVerification: Boolean = false

        fun getCustomExternalFileName(): String {
            return customExternalFileName
        }

        fun getEnableCloudBackup(): Boolean {
            return this.enableCloudBackup
        }

        fun getEnableLocalBackup(): Boolean {
            return this.enableLocalBackup
        }

        fun getEnableBackupFileVerification(): Boolean {
            return this.enableBackupFileVerification
        }

        fun setCustomExternalFileName(fileName: String): GuestLoginConfigs {
            this.customExternalFileName = fileName
            return this
        }

        fun setCloudBackupEnable(enable: Boolean): GuestLoginConfigs {
            this.enableCloudBackup = enable
            return this
        }

        fun setLocalBackupEnable(enable: Boolean): GuestLoginConfigs {
            this.enableLocalBackup = enable
            return this
        }

        fun setBackupFileVerificationEnable(enable: Boolean): GuestLoginConfigs {
            this.enableBackupFileVerification = enable
            return this
        }
    }
}
