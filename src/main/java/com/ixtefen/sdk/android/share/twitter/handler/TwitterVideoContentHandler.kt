/*
 * Shares a video, with optional text, to Twitter. Each path resolves the video to a URI with
 * getVideoUri under one fixed file name. startTwitter fails when no URI is found, and otherwise
 * launches an intent that carries the video plus any text. buildShareDialogParams returns null
 * without a URI, and otherwise passes the URI to the dialog as verifiedVideoUri. uploadTweet posts
 * the dialog's text together with the dialog content's video URI through PostTweetManager.
 */
package com.ixtefen.sdk.android.share.twitter.handler

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.startActivityWithResult
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.share.exts.getVideoUri
import com.ixtefen.sdk.android.share.twitter.PostTweetManager
import com.ixtefen.sdk.android.share.twitter.model.TwitterIntent
import com.ixtefen.sdk.android.share.twitter.model.TwitterShareVideoContent
import com.ixtefen.sdk.android.share.ui.dialog.ShareDialogContent
import com.ixtefen.sdk.android.share.ui.dialog.ShareDialogParams

internal class TwitterVideoContentHandler(
    private val activity: Activity,
    activityResultCaller: ActivityResultCaller
) : TwitterShareContentHandler<TwitterShareVideoContent>(activity, activityResultCaller) {

    override suspend fun startTwitter(content: TwitterShareVideoContent, callback: Callback<String>) {
        // A null URI means no usable video. Both startTwitter and buildShareDialogParams run this
        // same lookup with VIDEO_FILE_NAME.
        val videoUri = content.video.getVideoUri(VIDEO_FILE_NAME)
        if (videoUri == null) {
            // A missing video is the only case rejected here. Unlike text sharing, empty text is
            // accepted as long as a video exists.
            callback.onResult(Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage(null)))
            return
        }

        // Text is optional; a missing text or link becomes an empty string and missing hashtags an
        // empty list, so the intent still carries the video.
        with(content.text?.text) {
            val intent = TwitterIntent.Builder()
                .text(this?.content ?: "")
                .video(videoUri)
                .url(this?.link ?: "")
                .hashtags(this?.hashtags ?: emptyList())
                .build()

            // The activity result is handed to the callback as returned, so this path also gives
            // the callback a single result.
            callback.onResult(activity.startActivityWithResult(intent))

        }
    }

    override suspend fun buildShareDialogParams(content: TwitterShareVideoContent): ShareDialogParams? {
        // User info is fetched before the video check, so it is loaded even when the function then
        // returns null.
        val userInfo = loadUserInfoAsync()

        // With no URI, the whole function returns null. When no text was supplied, the text and
        // enableEditText passed to the dialog are null.
        return content.video.getVideoUri(VIDEO_FILE_NAME)?.let { videoUri ->
            ShareDialogParams(
                userInfo,
                content.text?.text,
                com.ixtefen.sdk.android.share.twitter.R.drawable.twitter_logo,
                com.ixtefen.sdk.android.share.twitter.R.color.twitter_blue,
                com.ixtefen.sdk.android.R.string.twitter_post_tweet,
                content.text?.enableEditText,
                280,
                verifiedVideoUri = videoUri
            )
        }
    }

    override suspend fun uploadTweet(
        tweetUploadManager: PostTweetManager,
        content: ShareDialogContent
    ): Result<Long> {
        // Without a video URI in the dialog content the upload fails with INVALID_PARAMETERS, and
        // no text-only post is attempted. Unlike the failures in startTwitter, this one carries no
        // withCauseMessage.
        return content.videoUri?.let { videoUri ->
            tweetUploadManager.postTweetWithVideo(content.text, videoUri)
        } ?: Result.Failure(CommonError.INVALID_PARAMETERS)
    }

    companion object {
        /**
         * Every getVideoUri call in this class uses this one fixed name.
         */
        private const val VIDEO_FILE_NAME = "twitter_share_video"
    }

}
