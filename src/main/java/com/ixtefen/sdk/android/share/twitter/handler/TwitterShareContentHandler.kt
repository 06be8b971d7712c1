/*
 * Shares content to Twitter. If the Twitter app is installed, the subclass's startTwitter handles
 * the share. Otherwise the handler makes sure a Twitter session exists and shows an in-app share
 * dialog whose send action posts a tweet through the API client. Login results come back through
 * the auth callback registered in init. That callback opens the dialog on success or passes the
 * failure to the shared callback, which also receives the dialog's final result.
 */
package com.ixtefen.sdk.android.share.twitter.handler

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import androidx.fragment.app.FragmentActivity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.app.AppManager
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.twitter.TwitterAuthManager
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.share.handler.ShareContentHandler
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.twitter.PostTweetManager
import com.ixtefen.sdk.android.share.ui.dialog.ShareDialogContent
import com.ixtefen.sdk.android.share.ui.dialog.ShareDialogManager
import com.ixtefen.sdk.android.share.ui.dialog.ShareDialogParams
import com.ixtefen.sdk.android.share.ui.dialog.ShareDialogUserInfo
import com.twitter.sdk.android.core.CustomTwitterApiClient
import com.twitter.sdk.android.core.internal.UserUtils
import com.twitter.twittertext.TwitterTextParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.awaitResponse

internal abstract class TwitterShareContentHandler<T : ShareContent>(
    private val activity: Activity,
    activityResultCaller: ActivityResultCaller
) : ShareContentHandler<T>(activity) {

    private val twitterAuthManager = TwitterAuthManager(activity, activityResultCaller)
    /**
     * Null when the activity is not a FragmentActivity, in which case showShareDialog reports
     * UNSUPPORTED_OPERATION instead of showing anything.
     */
    private val shareDialogManager = (activity as? FragmentActivity)?.let { ShareDialogManager(it) }

    /**
     * Resolved once, on first access, from whichever session is active at that moment; the cached
     * Success or Failure is reused by every later send and user-info load.
     */
    private val twitterApiClient by lazy {
        twitterAuthManager.activeSession
            ?.let { Result.Success(CustomTwitterApiClient(it)) }
            ?: Result.Failure(LoginError.INVALID_LOGIN_STATUS)
    }

    protected abstract suspend fun startTwitter(content: T, callback: Callback<String>)
    protected abstract suspend fun buildShareDialogParams(content: T): ShareDialogParams?
    protected abstract suspend fun uploadTweet(
        tweetUploadManager: PostTweetManager,
        content: ShareDialogContent
    ): Result<Long>

    private val shareDialogCallback = object : ShareDialogManager.Callback {
        override suspend fun onSendAsync(content: ShareDialogContent): Result<String> {
            return sendTweetAsync(content)
        }

        override fun getRemainingCharCount(text: String, maxCharCount: Int): Int {
            // Twitter weights characters, so the count can differ from text.length; with
            // maxCharCount 280 and a weighted length of 30 this returns 250, and it goes negative
            // once the text is over the limit.
            val weightedCharCount = TwitterTextParser.parseTweet(text).weightedLength
            return maxCharCount - weightedCharCount
        }

        override fun onResult(result: Result<String>) {
            callback?.onResult(result)
        }
    }

    init {
        // A successful login opens the dialog directly; a failed login is passed straight to the
        // caller's callback.
        twitterAuthManager.setCallback { result ->
            when (result) {
                is Result.Success -> showShareDialog()

                is Result.Failure -> callback?.onResult(result)
            }
        }
        shareDialogManager?.setCallback(shareDialogCallback)
    }

    override fun share(content: T) {
        if (AppManager.isInstalled(PlatformType.TWITTER)) {
            // With no callback registered, the share is dropped, since its result would have
            // nowhere to go.
            val callback = callback ?: return
            // Main.immediate runs startTwitter without a re-dispatch when already on the main
            // thread.
            activity.lifecycleScope.launch(Dispatchers.Main.immediate) {
                startTwitter(content, callback)
            }
        } else if (twitterAuthManager.activeSession == null) {
            // Only a failed return is reported here; a successful login reaches the dialog through
            // the auth callback set in init.
            val loginResult = twitterAuthManager.login()
            if (loginResult is Result.Failure) {
                callback?.onResult(loginResult)
            }
        } else {
            showShareDialog()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun showShareDialog() {
        // The cast is unchecked against the erased T, so this guard catches missing content rather
        // than a wrong subtype.
        val content = content as? T
        if (content == null) {
            callback?.onResult(Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage(null)))
            return
        }

        if (shareDialogManager != null) {
            // The params are built inside show's suspending block, so any network work in the
            // subclass happens under the dialog manager.
            shareDialogManager.show {
                buildShareDialogParams(content)
            }
        } else {
            callback?.onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage(null)))
        }
    }

    /**
     * Yields null both when no session-backed client exists and when verifyCredentials fails,
     * because runCatchingError turns thrown errors into a Failure that is mapped to null.
     */
    protected suspend fun loadUserInfoAsync(): ShareDialogUserInfo? = withContext(MSDKDispatchers.IO) {
        (twitterApiClient as? Result.Success<CustomTwitterApiClient>)
            ?.data
            ?.let { twitterApiClient ->
                runCatchingError {
                    twitterApiClient.accountService
                        .verifyCredentials(false, true, false)
                        .awaitResponse()
                        .unwrap()
                }
            }
            ?.let { result ->
                if (result is Result.Success) {
                    val user = result.data
                    ShareDialogUserInfo(
                        UserUtils.getProfileImageUrlHttps(user, UserUtils.AvatarSize.REASONABLY_SMALL),
                        user.name,
                        user.screenName,
                    )
                } else {
                    null
                }
            }
    }

    private suspend fun sendTweetAsync(content: ShareDialogContent): Result<String> {
        when (val apiClient = twitterApiClient) {
            is Result.Failure -> return Result.Failure(apiClient.error)
            is Result.Success -> {
                // A fresh PostTweetManager is created for each send, bound to the cached client.
                val tweetUploadManager = PostTweetManager(activity, apiClient.data)

                // The upload runs on the IO dispatcher, and a successful upload's Long is
                // discarded in favour of the generic Result.SUCCESS.
                return withContext(MSDKDispatchers.IO) {
                    val uploadResult = uploadTweet(tweetUploadManager, content)
                    return@withContext when (uploadResult) {
                        is Result.Success -> Result.SUCCESS

                        is Result.Failure -> uploadResult
                    }
                }
            }
        }
    }
}
