/*
 * Turns the SDK's share contents into Facebook's share models and hands them to a launcher, or for
 * Reels to an intent. Each handler overrides onLoginSuccess. Text goes straight to its launcher,
 * while images and videos are first written out or resolved to readable Uris inside a coroutine on
 * the activity's lifecycleScope. Content that yields no usable Uri ends in an INVALID_PARAMETERS
 * failure through the handler's callback and launches nothing.
 */
package com.ixtefen.sdk.android.share.facebook.handler

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultCaller
import com.facebook.FacebookSdk
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.model.ShareStoryContent
import com.facebook.share.model.ShareVideo
import com.facebook.share.model.ShareVideoContent
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.startActivityWithResult
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.share.exts.getImageUri
import com.ixtefen.sdk.android.share.exts.getVideoUri
import com.ixtefen.sdk.android.share.facebook.model.FacebookShareImageContent
import com.ixtefen.sdk.android.share.facebook.model.FacebookShareReelsContent
import com.ixtefen.sdk.android.share.facebook.model.FacebookShareStoryContent
import com.ixtefen.sdk.android.share.facebook.model.FacebookShareVideoContent
import com.ixtefen.sdk.android.share.facebook.model.MessengerShareTextContent
import com.ixtefen.sdk.android.share.handler.ShareToFriendsHandler
import com.ixtefen.sdk.android.share.model.ShareTextContent
import kotlinx.coroutines.launch

/**
 * A text with its link (the link is what Facebook posts; the text goes as its quote).
 */
internal class FacebookTextContentHandler(
    activity: Activity,
    activityResultCaller: ActivityResultCaller,
) : FacebookShareContentHandler<ShareTextContent>(activity, activityResultCaller) {

    /**
     * Built once, when the handler is constructed, and reused for each share.
     */
    private val shareLauncher = createShareLauncher()

    override fun onLoginSuccess(content: ShareTextContent) {
        shareLauncher.launch(content.toLinkContent(this))
    }
}

/**
 * An empty text or link becomes null, so Facebook leaves that field unset. Only the first hashtag
 * goes on: ["a", "b"] posts "a", and an empty list passes null to buildHashtag.
 */
private fun ShareTextContent.toLinkContent(handler: FacebookShareContentHandler<*>): ShareLinkContent =
    ShareLinkContent.Builder()
        .setQuote(content.ifEmpty { null })
        .setContentUrl(link.ifEmpty { null }?.let(Uri::parse))
        .setShareHashtag(handler.buildHashtag(hashtags.firstOrNull()))
        .build()

/**
 * Shares several images as one Facebook photo post.
 */
internal class FacebookImageContentHandler(
    private val activity: Activity,
    activityResultCaller: ActivityResultCaller,
) : FacebookShareContentHandler<FacebookShareImageContent>(activity, activityResultCaller) {

    private val shareLauncher = createShareLauncher()

    override fun onLoginSuccess(content: FacebookShareImageContent) {
        // With no callback set, the method returns before any file is written or dialog launched;
        // the captured value is the one the failure below reports to.
        val callback = callback ?: return
        activity.lifecycleScope.launch {
            // One photo per image, in the same order, so the list never needs to grow.
            val photos = ArrayList<SharePhoto>(content.images.size)
            // The index keeps each image's file name distinct, so images do not overwrite each
            // other on disk.
            content.images.forEachIndexed { index, imageContent ->
                val photo = SharePhoto.Builder()
                    .setImageUrl(imageContent.getImageUri("facebook_share_image$index"))
                    .build()
                photos.add(photo)
            }

            // With no images there is nothing to show, so this fails before any dialog is launched.
            if (photos.isEmpty()) {
                callback.onResult(Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage(null)))
                return@launch
            }

            // Facebook receives all the photos as one post carrying the content's single hashtag.
            val facebookShareContent = SharePhotoContent.Builder()
                .setPhotos(photos)
                .setShareHashtag(buildHashtag(content.hashtag))
                .build()
            shareLauncher.launch(facebookShareContent)
        }
    }
}

/**
 * Shares one video as a Facebook video post with the content's hashtag.
 */
internal class FacebookVideoContentHandler(
    private val activity: Activity,
    activityResultCaller: ActivityResultCaller,
) : FacebookShareContentHandler<FacebookShareVideoContent>(activity, activityResultCaller) {

    private val shareLauncher = createShareLauncher()

    override fun onLoginSuccess(content: FacebookShareVideoContent) {
        activity.lifecycleScope.launch {
            // A missing or unwritable video yields a null Uri; invalidParameters then reports the
            // failure, and the labelled return ends the coroutine, since it returns Unit.
            val videoUri = content.video.getVideoUri("facebook_share_video")
                ?: return@launch invalidParameters()
            shareLauncher.launch(
                ShareVideoContent.Builder()
                    .setVideo(ShareVideo.Builder().setLocalUrl(videoUri).build())
                    .setShareHashtag(buildHashtag(content.hashtag))
                    .build()
            )
        }
    }
}

/**
 * A story: the background video, the sticker, and the two background colours.
 */
internal class FacebookStoryContentHandler(
    private val activity: Activity,
    activityResultCaller: ActivityResultCaller,
) : FacebookShareContentHandler<FacebookShareStoryContent>(activity, activityResultCaller) {

    private val shareLauncher = createShareLauncher()

    override fun onLoginSuccess(content: FacebookShareStoryContent) {
        activity.lifecycleScope.launch {
            val videoUri = content.backgroundVideo?.getVideoUri("facebook_story_video")
            // A sticker given as bytes is written to the same cache file on every story share,
            // replacing the last one.
            val stickerUri = content.sticker?.getImageUri("facebook_story_sticker")
            // The story fails only when neither asset resolved; either one alone is enough.
            if (videoUri == null && stickerUri == null) return@launch invalidParameters()
            // listOfNotNull drops a missing colour, so a top colour alone gives a one-element list
            // and no colours give an empty one.
            shareLauncher.launch(
                ShareStoryContent.Builder()
                    .setBackgroundAsset(videoUri?.let { ShareVideo.Builder().setLocalUrl(it).build() })
                    .setStickerAsset(stickerUri?.let { SharePhoto.Builder().setImageUrl(it).build() })
                    .setBackgroundColorList(listOfNotNull(content.topBackgroundColor, content.bottomBackgroundColor))
                    .build()
            )
        }
    }
}

/**
 * A text with its link, in Messenger.
 */
internal class MessengerTextContentHandler(
    activity: Activity,
    activityResultCaller: ActivityResultCaller,
) : FacebookShareContentHandler<MessengerShareTextContent>(activity, activityResultCaller) {

    private val messengerLauncher = createMessengerLauncher()

    /**
     * Reuses the Facebook link mapping, so Messenger also gets the link as content URL, the text
     * as quote and only the first hashtag.
     */
    override fun onLoginSuccess(content: MessengerShareTextContent) {
        messengerLauncher.launch(content.text.toLinkContent(this))
    }
}

/**
 * A video to the Facebook app's Reels composer, by its share intent.
 */
internal class FacebookReelsContentHandler(
    private val activity: Activity,
    activityResultCaller: ActivityResultCaller,
) : FacebookShareContentHandler<FacebookShareReelsContent>(activity, activityResultCaller) {

    override fun onLoginSuccess(content: FacebookShareReelsContent) {
        activity.lifecycleScope.launch {
            val videoUri = content.video.getVideoUri("facebook_reels_video")
                ?: return@launch invalidParameters()
            // The Reels composer is reached by this action with the video Uri as data. The extra
            // carries the app's Facebook application id, and the read grant lets the receiving app
            // open a Uri that belongs to this app.
            val intent = Intent("com.facebook.reels.SHARE_TO_REEL")
                .setDataAndType(videoUri, "video/*")
                .putExtra("com.facebook.platform.extra.APPLICATION_ID", FacebookSdk.getApplicationId())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Whatever startActivityWithResult returns, success or failure, goes to the callback
            // unchanged; with no callback the result is dropped.
            callback?.onResult(activity.startActivityWithResult(intent))
        }
    }
}

/**
 * Reports INVALID_PARAMETERS with no cause message; callers return right after, so nothing is
 * launched.
 */
private fun FacebookShareContentHandler<*>.invalidParameters() {
    callback?.onResult(Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage(null)))
}

/**
 * Facebook's sharing to friends; it has no calls of its own yet.
 */
internal class FacebookShareToFriendsHandler(@Suppress("UNUSED_PARAMETER") activity: Activity) : ShareToFriendsHandler
