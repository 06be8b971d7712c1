package com.ixtefen.sdk.android.login.google

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.login.LoginComponent
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.handler.LoginUnAuthHandler
import com.ixtefen.sdk.android.model.PlatformType

/**
 * Google login (platform 8): Google Sign-In, or the web login where Play services are missing.
 */
internal class GoogleLoginComponent : LoginComponent() {

    override val supportPlatformTypes: IntArray = intArrayOf(PlatformType.GOOGLE)

    override fun buildAuthHandler(
        platformType: Int,
        activity: Activity,
        activityResultCaller: ActivityResultCaller,
    ): LoginAuthHandler = GoogleAuthHandler(activity, activityResultCaller)

    /**
     * Only Google Sign-In keeps a signed-in account; the web login leaves nothing to sign out of.
     */
    override fun buildUnAuthHandler(platformType: Int, activity: Activity): LoginUnAuthHandler? =
        GoogleSignInClientBuilder(activity).build().getOrNull()?.let { GoogleUnAuthHandler(it) }
}
