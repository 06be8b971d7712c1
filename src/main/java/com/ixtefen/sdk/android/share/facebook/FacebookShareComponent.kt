/*
 * Facebook share component. On creation it routes the Facebook SDK's work onto the SDK's default
 * thread pool. Each time it matches a platform type, it pushes the configured Graph API version
 * and debug flag into the Facebook SDK. It then maps each supported share content type to a
 * Facebook handler built from the activity and ActivityResultCaller. Content with no handler
 * yields null.
 */
package com.ixtefen.sdk.android.share.facebook

import android.app.Activity
import android.content.Context

import androidx.activity.result.ActivityResultCaller

import com.facebook.FacebookSdk
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.component.PlatformComponent
import com.ixtefen.sdk.android.executor.MSDKThreadPools
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.share.ShareComponent
import com.ixtefen.sdk.android.share.facebook.handler.FacebookImageContentHandler
import com.ixtefen.sdk.android.share.facebook.handler.FacebookReelsContentHandler
import com.ixtefen.sdk.android.share.facebook.handler.FacebookShareToFriendsHandler
import com.ixtefen.sdk.android.share.facebook.handler.FacebookStoryContentHandler
import com.ixtefen.sdk.android.share.facebook.handler.FacebookTextContentHandler
import com.ixtefen.sdk.android.share.facebook.handler.FacebookVideoContentHandler
import com.ixtefen.sdk.android.share.facebook.handler.MessengerTextContentHandler
import com.ixtefen.sdk.android.share.facebook.model.FacebookShareImageContent
import com.ixtefen.sdk.android.share.facebook.model.FacebookShareReelsContent
import com.ixtefen.sdk.android.share.facebook.model.FacebookShareStoryContent
import com.ixtefen.sdk.android.share.facebook.model.FacebookShareVideoContent
import com.ixtefen.sdk.android.share.facebook.model.MessengerShareTextContent
import com.ixtefen.sdk.android.share.handler.ShareContentHandler
import com.ixtefen.sdk.android.share.handler.ShareToFriendsHandler
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.model.ShareTextContent

internal class FacebookShareComponent : ShareComponent() {

    override val supportPlatformTypes: IntArray = intArrayOf(PlatformType.FACEBOOK)

    override fun create(context: Context): PlatformComponent {
        // Setting the executor before the base creation runs means Facebook SDK background work
        // uses the shared pool from the start.
        FacebookSdk.setExecutor(MSDKThreadPools.default)
        return super.create(context)
    }

    override fun match(platformType: Int): Boolean {
        // Settings are applied only on a successful match and are read from MSDK.getConfigs() each
        // time, so config changes reach the Facebook SDK the next time this component is selected.
        return super.match(platformType).also { matched ->
            if (matched) {
                FacebookSdk.setGraphApiVersion(
                    MSDK.getConfigs().facebookGraphApiVersion
                )
                FacebookSdk.setIsDebugEnabled(MSDK.getConfigs().enableDebug)
            }
        }
    }

    override fun buildShareContentHandler(
        platformType: Int,
        content: ShareContent,
        activity: Activity,
        activityResultCaller: ActivityResultCaller
    ): ShareContentHandler<*>? {
        // Branches are tested top to bottom. Content that is a ShareTextContent goes to the text
        // handler even if it also matches a later type. Any other content type returns null.
        return when (content) {
            is ShareTextContent ->
                FacebookTextContentHandler(activity, activityResultCaller)

            is FacebookShareImageContent ->
                FacebookImageContentHandler(activity, activityResultCaller)

            is FacebookShareVideoContent ->
                FacebookVideoContentHandler(activity, activityResultCaller)

            is FacebookShareStoryContent ->
                FacebookStoryContentHandler(activity, activityResultCaller)

            is MessengerShareTextContent ->
                MessengerTextContentHandler(activity, activityResultCaller)

            is FacebookShareReelsContent ->
                FacebookReelsContentHandler(activity, activityResultCaller)

            else -> null
        }
    }

    /**
     * Friend sharing is built from the activity alone, with no ActivityResultCaller.
     */
    override fun buildShareToFriendsHandler(activity: Activity): ShareToFriendsHandler {
        return FacebookShareToFriendsHandler(activity)
    }
}
