/*
 * Picks the Instagram handler for a share request by the content's runtime type.
 * ShareProxyActivity asks each share component of the platform in turn and uses the first handler
 * that is not null.
 */
package com.ixtefen.sdk.android.share.instagram

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.share.ShareComponent
import com.ixtefen.sdk.android.share.handler.ShareContentHandler
import com.ixtefen.sdk.android.share.instagram.handler.InstagramImageContentHandler
import com.ixtefen.sdk.android.share.instagram.handler.InstagramStoryContentHandler
import com.ixtefen.sdk.android.share.instagram.handler.InstagramTextContentHandler
import com.ixtefen.sdk.android.share.instagram.handler.InstagramVideoContentHandler
import com.ixtefen.sdk.android.share.instagram.model.InstagramShareStoryContent
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.model.ShareImageContent
import com.ixtefen.sdk.android.share.model.ShareTextContent
import com.ixtefen.sdk.android.share.model.ShareVideoContent

/**
 * Serves share requests for platform type -5 (Instagram): each content goes to the Instagram app
 * by its share intents.
 */
class InstagramShareComponent : ShareComponent() {
    /**
     * The platform types this component answers for; requests for other types are not routed here.
     */
    override val supportPlatformTypes: IntArray = intArrayOf(PlatformType.INSTAGRAM)

    override fun buildShareContentHandler(
        platformType: Int,
        content: ShareContent,
        activity: Activity,
        activityResultCaller: ActivityResultCaller,
    ): ShareContentHandler<*>? {
        // Text, image, video and Instagram story content each get their own handler. Any other
        // type, such as the Facebook or Twitter models, gives null, which lets the caller try
        // another component or fail with UNSUPPORTED_OPERATION.
        return when (content) {
            is ShareTextContent -> InstagramTextContentHandler(activity, activityResultCaller)
            is ShareImageContent -> InstagramImageContentHandler(activity, activityResultCaller)
            is ShareVideoContent -> InstagramVideoContentHandler(activity, activityResultCaller)
            is InstagramShareStoryContent -> InstagramStoryContentHandler(activity, activityResultCaller)
            else -> null
        }
    }
}
