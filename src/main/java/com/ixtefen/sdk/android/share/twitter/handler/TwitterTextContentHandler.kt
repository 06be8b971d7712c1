/*
 * Shares text content to Twitter. startTwitter checks that the text has something to post, then
 * launches a Twitter intent and passes the activity result to the callback. buildShareDialogParams
 * prepares in-app dialog parameters from the loaded user info and the text. uploadTweet posts the
 * dialog's text through PostTweetManager.
 */
package com.ixtefen.sdk.android.share.twitter.handler

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.startActivityWithResult
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.share.twitter.PostTweetManager
import com.ixtefen.sdk.android.share.twitter.model.TwitterIntent
import com.ixtefen.sdk.android.share.twitter.model.TwitterShareTextContent
import com.ixtefen.sdk.android.share.ui.dialog.ShareDialogContent
import com.ixtefen.sdk.android.share.ui.dialog.ShareDialogParams

internal class TwitterTextContentHandler(
    private val activity: Activity,
    activityResultCaller: ActivityResultCaller
) : TwitterShareContentHandler<TwitterShareTextContent>(activity, activityResultCaller) {

    override suspend fun startTwitter(content: TwitterShareTextContent, callback: Callback<String>) {
        with(content.text) {
            // Rejects only when content, link and hashtags are all empty; the intent below carries
            // all three.
            if (this.content.isEmpty() && this.link.isEmpty() && this.hashtags.isEmpty()) {
                // The failure has no cause message, and the early return means the callback gets a
                // single result and no intent is built.
                callback.onResult(Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage(null)))
                return
            }
        }

        val intent = TwitterIntent.Builder()
            .text(content.text.content)
            .url(content.text.link)
            .hashtags(content.text.hashtags)
            .build()

        // Whatever startActivityWithResult returns goes to the callback unchanged, whether it is a
        // success or a failure.
        callback.onResult(activity.startActivityWithResult(intent))
    }

    override suspend fun buildShareDialogParams(content: TwitterShareTextContent): ShareDialogParams? {
        with(content.text) {
            // The dialog path is stricter than startTwitter: only the content text counts here, so
            // content with just a link or hashtags gives null.
            if (this.content.isEmpty()) {
                return null
            }
        }

        // User info is loaded only after the content check passes, so empty content skips this
        // load.
        val userInfo = loadUserInfoAsync()

        return ShareDialogParams(
            userInfo,
            content.text,
            com.ixtefen.sdk.android.share.twitter.R.drawable.twitter_logo,
            com.ixtefen.sdk.android.share.twitter.R.color.twitter_blue,
            com.ixtefen.sdk.android.R.string.twitter_post_tweet,
            content.enableEditText,
            280,
        )
    }

    override suspend fun uploadTweet(
        tweetUploadManager: PostTweetManager,
        content: ShareDialogContent
    ): Result<Long> {
        // Only the dialog's text is posted here; the original TwitterShareTextContent and its
        // separate link and hashtag fields are not used on this path.
        return tweetUploadManager.postTweet(content.text)
    }

}
