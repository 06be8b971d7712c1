/*
 * Registers Twitter as a login platform. create initializes the Twitter SDK, and the build methods
 * then supply Twitter auth, un-auth and token-owner handlers. As a DeeplinkComponent it exposes
 * deeplinkReceivers, which TwitterAuthManager collects to enable or disable the receiver
 * activities.
 */
package com.ixtefen.sdk.android.login.twitter

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.component.DeeplinkComponent
import com.ixtefen.sdk.android.component.PlatformComponent
import com.ixtefen.sdk.android.executor.MSDKThreadPools
import com.ixtefen.sdk.android.login.LoginComponent
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.handler.LoginTokenOwner
import com.ixtefen.sdk.android.login.handler.LoginUnAuthHandler
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.twitter.sdk.android.core.DefaultLogger
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterConfig
import kotlin.reflect.KClass

class TwitterLoginComponent : LoginComponent(), DeeplinkComponent {

    override val supportPlatformTypes: IntArray = intArrayOf(PlatformType.TWITTER)

    /**
     * Evaluated once, when the component instance is constructed.
     */
    override val deeplinkReceivers: Set<KClass<out Activity>> = buildDeeplinkReceivers()

    /**
     * Twitter.initialize runs before super.create, so the SDK is configured with the metadata key
     * and secret, MSDK's default thread pool and MSDK's debug flag before base creation completes.
     */
    override fun create(context: Context): PlatformComponent {
        val config = TwitterConfig.Builder(MSDK.application)
            .logger(DefaultLogger(Log.DEBUG))
            .twitterAuthConfig(TwitterAuthConfig(MetaDataProvider.twitterKey, MetaDataProvider.twitterSecret))
            .executorService(MSDKThreadPools.default)
            .debug(MSDK.getConfigs().enableDebug)
            .build()
        Twitter.initialize(config)
        return super.create(context)
    }

    override fun buildAuthHandler(
        platformType: Int,
        activity: Activity,
        activityResultCaller: ActivityResultCaller
    ): LoginAuthHandler? {
        // Re-enables every Twitter deeplink receiver activity each time an auth handler is built,
        // before any login starts.
        TwitterAuthManager.setDeeplinkComponentsEnable(true)
        return TwitterAuthHandler(activity, activityResultCaller)
    }

    override fun buildUnAuthHandler(platformType: Int, activity: Activity): LoginUnAuthHandler? {
        return TwitterUnAuthHandler()
    }

    override fun buildTokenOwner(platformType: Int, activity: Activity): LoginTokenOwner? {
        return TwitterTokenOwner()
    }
}
