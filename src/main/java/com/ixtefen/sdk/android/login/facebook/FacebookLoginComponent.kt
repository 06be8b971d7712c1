/*
 * Plugs Facebook into the SDK's login component system for PlatformType.FACEBOOK. It sets up the
 * Facebook SDK in two stages: the executor is set when the component is created, and the Graph API
 * version and debug flag are set from MSDK configs on each successful platform match. It also
 * supplies the Facebook handlers for login, un-authorization, token refresh and token ownership.
 */
package com.ixtefen.sdk.android.login.facebook

import android.app.Activity
import android.content.Context
import androidx.activity.result.ActivityResultCaller
import com.facebook.FacebookSdk
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.component.PlatformComponent
import com.ixtefen.sdk.android.executor.MSDKThreadPools
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.login.LoginComponent
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.handler.LoginTokenOwner
import com.ixtefen.sdk.android.login.handler.LoginTokenRefresher
import com.ixtefen.sdk.android.login.handler.LoginUnAuthHandler
import com.ixtefen.sdk.android.model.PlatformType

internal class FacebookLoginComponent : LoginComponent() {

    override val supportPlatformTypes: IntArray = intArrayOf(PlatformType.FACEBOOK)

    override fun create(context: Context): PlatformComponent {
        // Set before super.create so that the Facebook SDK runs its background work on
        // MSDKThreadPools.default.
        FacebookSdk.setExecutor(MSDKThreadPools.default)

        return super.create(context)
    }

    override fun match(platformType: Int): Boolean {
        // Applied on every successful match rather than once, so the settings follow
        // MSDK.getConfigs() as it stands when the platform is chosen.
        return super.match(platformType).also {
            if (it) {
                FacebookSdk.setGraphApiVersion(MSDK.getConfigs().facebookGraphApiVersion)
                FacebookSdk.setIsDebugEnabled(MSDK.getConfigs().enableDebug)
            }
        }
    }

    override fun buildAuthHandler(
        platformType: Int,
        activity: Activity,
        activityResultCaller: ActivityResultCaller,
    ): LoginAuthHandler {
        return FacebookAuthHandler(activity, activityResultCaller)
    }

    override fun buildUnAuthHandler(
        platformType: Int,
        activity: Activity
    ): LoginUnAuthHandler {
        return FacebookUnAuthHandler()
    }

    override fun buildTokenRefresher(
        platformType: Int,
        activity: Activity
    ): LoginTokenRefresher {
        // Only the token refresher uses the activity, taking its lifecycle scope; the un-auth
        // handler and the token owner are built without it.
        return FacebookTokenRefresher(activity.getLifecycleScope())
    }

    override fun buildTokenOwner(
        platformType: Int,
        activity: Activity
    ): LoginTokenOwner {
        return FacebookTokenOwner()
    }
}
