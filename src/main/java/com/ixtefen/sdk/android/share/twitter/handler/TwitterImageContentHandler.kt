/*
 * Shares an image, with optional text, link and hashtags, to Twitter. startTwitter turns the image
 * into a URI, builds a TwitterIntent and starts it as an activity, then reports that activity's
 * result or a failure through the callback. buildShareDialogParams turns the same image into a URI
 * for a share dialog. uploadTweet posts the dialog's text and image through PostTweetManager.
 */
package com.ixtefen.sdk.android.share.twitter.handler

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.startActivityWithResult
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.share.exts.getImageUri
import com.ixtefen.sdk.android.share.twitter.PostTweetManager
import com.ixtefen.sdk.android.share.twitter.model.TwitterIntent
import com.ixtefen.sdk.android.share.twitter.model.TwitterShareImageContent
import com.ixtefen.sdk.android.share.ui.dialog.ShareDialogContent
import com.ixtefen.sdk.android.share.ui.dialog.ShareDialogParams
import com.ixtefen.sdk.android.R as CommonR
import com.ixtefen.sdk.android.share.twitter.R as TwitterR

internal class TwitterImageContentHandler(
    private val activity: Activity,
    activityResultCaller: ActivityResultCaller
) : TwitterShareContentHandler<TwitterShareImageContent>(activity, activityResultCaller) {

    companion object {
        /**
         * Both startTwitter and buildShareDialogParams pass this same name to getImageUri.
         */
        private const val IMAGE_FILE_NAME = "twitter_share_image"
    }

    override suspend fun startTwitter(
        content: TwitterShareImageContent,
        callback: Callback<String>
    ) {
        val imageUri = content.image.getImageUri(IMAGE_FILE_NAME)

        // Without an image URI there is nothing to share, so the callback gets INVALID_PARAMETERS
        // and no activity is started.
        if (imageUri == null) {
            callback.onResult(Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage(null)))
            return
        }

        val text = content.text?.text
        // A missing text or link becomes an empty string and missing hashtags an empty list, so
        // the intent always gets all four values.
        val intent = TwitterIntent.Builder()
            .text(text?.content.orEmpty())
            .image(imageUri)
            .url(text?.link.orEmpty())
            .hashtags(text?.hashtags.orEmpty())
            .build()

        // The callback receives whatever result the launched activity returns.
        callback.onResult(activity.startActivityWithResult(intent))
    }

    override suspend fun buildShareDialogParams(content: TwitterShareImageContent): ShareDialogParams? {
        // User info is loaded before the image is checked, so it is fetched even when this method
        // ends up returning null.
        val userInfo = loadUserInfoAsync()

        val imageUri = content.image.getImageUri(IMAGE_FILE_NAME)

        return if (imageUri != null) {
            val textContent = content.text
            // The dialog takes its prefill text and edit flag from the optional text content and
            // limits input to 280 characters.
            ShareDialogParams(
                userInfo = userInfo,
                prefillText = textContent?.text,
                shareIconResId = TwitterR.drawable.twitter_logo,
                shareIconTintResId = TwitterR.color.twitter_blue,
                shareButtonTextResId = CommonR.string.twitter_post_tweet,
                enableEditText = textContent?.enableEditText,
                maxTextCount = 280,
                imageUri = imageUri
            )

        } else {
            // A null result means no dialog params could be built, because the image gave no URI.
            null
        }
    }

    override suspend fun uploadTweet(
        tweetUploadManager: PostTweetManager,
        content: ShareDialogContent
    ): Result<Long> {
        val imageUri = content.imageUri
        // Dialog content without an image URI fails with INVALID_PARAMETERS, with no cause message
        // attached, unlike in startTwitter.
        return if (imageUri == null) {
            Result.Failure(CommonError.INVALID_PARAMETERS)
        } else {
            tweetUploadManager.postTweetWithImage(content.text, imageUri)
        }
    }
}
