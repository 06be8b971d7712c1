/*
 * Wraps the Twitter SDK's CustomTwitterAuthClient for one Activity and controls which Twitter
 * deeplink activities the package manager enables. The client exists only when the activity is a
 * ComponentActivity. Otherwise, login returns an INVALID_PARAMETERS failure and setCallback has no
 * effect. The companion functions find the deeplink receiver activities declared by Twitter
 * DeeplinkComponents and either toggle them all or enable a single one by class name.
 */
package com.ixtefen.sdk.android.login.twitter

import android.app.Activity
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.component.DeeplinkComponent
import com.ixtefen.sdk.android.component.PlatformComponentManager
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.utils.PackageManagerUtils
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.CustomTwitterAuthClient

class TwitterAuthManager(
    private val activity: Activity,
    activityResultCaller: ActivityResultCaller
) {
    companion object {
        fun setDeeplinkComponentsEnable(enable: Boolean) {
            deeplinkComponents.forEach {
                PackageManagerUtils.setComponentEnable(it, enable)
            }
        }

        /**
         * Enables only the receiver whose class name equals componentName and disables all the
         * others. A name that matches none of them leaves every receiver disabled.
         */
        fun setActiveDeeplinkComponent(componentName: String) {
            deeplinkComponents.forEach {
                PackageManagerUtils.setComponentEnable(it, it.className == componentName)
            }
        }

        /**
         * Rebuilt as a fresh Sequence on each access, so it reflects the components registered at
         * that moment. Each receiver class becomes a ComponentName in the application's own
         * package.
         */
        private val deeplinkComponents: Sequence<ComponentName>
            get() {
                return PlatformComponentManager.getComponents(
                    PlatformType.TWITTER,
                    DeeplinkComponent::class
                )
                    .flatMap {
                        it.deeplinkReceivers
                    }
                    .map {
                        ComponentName(MSDK.application.packageName, it.java.name)
                    }
            }
    }

    /**
     * Null when the activity is not a ComponentActivity, because the client is built from one.
     * login and setCallback both guard on this.
     */
    private val authClient =
        (activity as? ComponentActivity)?.let { CustomTwitterAuthClient(it, activityResultCaller) }

    fun login(): Result<String> {
        Logger.d("Start twitter login")
        return this.authClient?.authorize(activity)
            ?: Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage("Activity is not ComponentActivity"))
    }

    /**
     * With no auth client, the callback is dropped without any error.
     */
    fun setCallback(callback: Callback<TwitterSession>) {
        this.authClient?.setCallback(callback)
    }

    /**
     * Read from the global TwitterCore session manager rather than from authClient.
     */
    val activeSession: TwitterSession?
        get() = TwitterCore.getInstance().sessionManager.activeSession
}
