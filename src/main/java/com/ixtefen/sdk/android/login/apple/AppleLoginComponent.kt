/*
 * Registers the Apple login platform: the component claims only PlatformType.APPLE and, whatever
 * platformType it is asked for, returns a new AppleAuthHandler bound to the given activity and
 * result caller.
 */
package com.ixtefen.sdk.android.login.apple

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.login.LoginComponent
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.model.PlatformType

internal class AppleLoginComponent : LoginComponent() {

    override val supportPlatformTypes: IntArray = intArrayOf(PlatformType.APPLE)

    override fun buildAuthHandler(
        platformType: Int,
        activity: Activity,
        activityResultCaller: ActivityResultCaller,
    ): LoginAuthHandler {
        return AppleAuthHandler(activity, activityResultCaller)
    }
}
