/*
 * Plugs Twitter sharing into the share framework for PlatformType.TWITTER.
 * buildShareContentHandler maps each Twitter content model to its own handler, and it enables the
 * Twitter deeplink components before choosing one. The component declares the Twitter login
 * initializer as a startup dependency and exposes deeplink receiver activities.
 */
package com.ixtefen.sdk.android.share.twitter

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import androidx.startup.Initializer
import com.ixtefen.sdk.android.component.DeeplinkComponent
import com.ixtefen.sdk.android.login.twitter.TwitterAuthManager
import com.ixtefen.sdk.android.login.twitter.TwitterLoginComponent
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.share.ShareComponent
import com.ixtefen.sdk.android.share.handler.ShareContentHandler
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.twitter.handler.TwitterImageContentHandler
import com.ixtefen.sdk.android.share.twitter.handler.TwitterTextContentHandler
import com.ixtefen.sdk.android.share.twitter.handler.TwitterVideoContentHandler
import com.ixtefen.sdk.android.share.twitter.model.TwitterShareImageContent
import com.ixtefen.sdk.android.share.twitter.model.TwitterShareTextContent
import com.ixtefen.sdk.android.share.twitter.model.TwitterShareVideoContent
import kotlin.reflect.KClass

class TwitterShareComponent : ShareComponent(), DeeplinkComponent {
    override val supportPlatformTypes: IntArray = intArrayOf(PlatformType.TWITTER)

    override fun buildShareContentHandler(
        platformType: Int,
        content: ShareContent,
        activity: Activity,
        activityResultCaller: ActivityResultCaller,
    ): ShareContentHandler<*>? {
        // This runs before the type check, so deeplink components are enabled even when null is
        // returned.
        TwitterAuthManager.setDeeplinkComponentsEnable(true)
        // Chosen by the runtime class of the content. Any other ShareContent, including generic
        // image or video file content, gives null because no handler matches it.
        return when (content) {
            is TwitterShareTextContent -> TwitterTextContentHandler(activity, activityResultCaller)
            is TwitterShareImageContent -> TwitterImageContentHandler(activity, activityResultCaller)
            is TwitterShareVideoContent -> TwitterVideoContentHandler(activity, activityResultCaller)
            else -> null
        }
    }

    /**
     * androidx.startup initializes the listed dependencies first, so Twitter login setup always
     * runs before this component.
     */
    override fun dependencies(): MutableList<Class<out Initializer<*>>> {
        return mutableListOf(TwitterLoginComponent::class.java)
    }

    /**
     * Evaluated once, when the component is constructed.
     */
    override val deeplinkReceivers: MutableSet<KClass<out Activity>> = buildDeeplinkReceivers()
}
