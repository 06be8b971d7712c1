/*
 * Base for Facebook share handlers. Every share first runs a Facebook login, and after a
 * successful login onLoginSuccess receives the stored content, where subclasses do the sharing.
 * Login failures and share outcomes are both reported as Result values through the inherited
 * callback. The protected factories build ShareDialog or MessageDialog launchers. Each one
 * registers a share callback on one shared CallbackManager and a launcher with the
 * ActivityResultCaller, so subclasses must call them while AndroidX still allows registration.
 */
package com.ixtefen.sdk.android.share.facebook.handler

import android.app.Activity

import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookOperationCanceledException
import com.facebook.internal.FacebookDialogBase
import com.facebook.share.Sharer
import com.facebook.share.model.ShareHashtag
import com.facebook.share.widget.MessageDialog
import com.facebook.share.widget.ShareDialog
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.facebook.FacebookAuthManager
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.share.handler.ShareContentHandler
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.model.ShareError
import com.ixtefen.sdk.android.share.utils.ShareUtils

internal abstract class FacebookShareContentHandler<T : ShareContent>(
    private val activity: Activity,
    private val activityResultCaller: ActivityResultCaller
) : ShareContentHandler<T>(activity) {

    /**
     * Shared by every launcher this handler creates, so all dialog results come back through the
     * callbacks registered on it.
     */
    private val callbackManager = CallbackManager.Factory.create()
    private val facebookAuthManager = FacebookAuthManager(activity, activityResultCaller)

    init {
        facebookAuthManager.setCallback { result ->
            when (result) {
                is Result.Success -> {
                    // If the stored content is null or fails the cast, the share ends with
                    // SHARE_FAILED instead of reaching onLoginSuccess.
                    @Suppress("UNCHECKED_CAST")
                    (content as? T)?.let(::onLoginSuccess) ?: callback?.onResult(
                        Result.Failure(ShareError.SHARE_FAILED.withCauseMessage(null))
                    )
                }

                is Result.Failure -> {
                    // A login failure is forwarded with its own error, so callers see the login
                    // error rather than a share error.
                    callback?.onResult(
                        Result.Failure(result.error.withCauseMessage(null))
                    )
                }
            }
        }
    }

    /**
     * The argument is unused here; the login callback reads the inherited content property
     * instead.
     */
    override fun share(content: T) {
        facebookAuthManager.login()
    }

    /**
     * Default does nothing, so a subclass that does not override it never reports a result after
     * login succeeds.
     */
    @Suppress("UNUSED_PARAMETER")
    protected open fun onLoginSuccess(content: T) = Unit

    /**
     * Both onCancel and a FacebookOperationCanceledException map to USER_CANCELLED. Any other
     * error becomes UNSUPPORTED_OPERATION carrying its message, or an empty string if it has none.
     */
    private fun buildShareCallback() = object : FacebookCallback<Sharer.Result> {
        override fun onCancel() {
            callback?.onResult(Result.Failure(CommonError.USER_CANCELLED.withCauseMessage(null)))
        }

        override fun onError(error: FacebookException) {
            when (error) {
                is FacebookOperationCanceledException -> {
                    callback?.onResult(Result.Failure(CommonError.USER_CANCELLED.withCauseMessage(null)))
                }

                else -> {
                    callback?.onResult(
                        Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage(error.message ?: ""))
                    )
                }
            }
        }

        override fun onSuccess(result: Sharer.Result) {
            callback?.onResult(Result.SUCCESS)
        }
    }

    /**
     * Each call adds a fresh callback to the shared callbackManager and returns a new launcher.
     * The launcher's result lambda is empty because the dialog contract delivers results through
     * the CallbackManager.
     */
    private fun FacebookDialogBase<com.facebook.share.model.ShareContent<*, *>, Sharer.Result>.registerForActivityResult() =
        run {
            registerCallback(callbackManager, buildShareCallback())
            activityResultCaller.registerForActivityResult(
                createActivityResultContractForShowingDialog(callbackManager)
            ) {}
        }

    protected fun createShareLauncher(): ActivityResultLauncher<com.facebook.share.model.ShareContent<*, *>> {
        return ShareDialog(activity)
            .registerForActivityResult()
    }

    protected fun createMessengerLauncher(): ActivityResultLauncher<com.facebook.share.model.ShareContent<*, *>> {
        return MessageDialog(activity)
            .registerForActivityResult()
    }

    /**
     * A null hashtag is passed straight to ShareUtils.formatHashtag, which decides what it
     * becomes.
     */
    fun buildHashtag(hashtag: String?): ShareHashtag {
        return ShareHashtag.Builder()
            .setHashtag(ShareUtils.formatHashtag(hashtag))
            .build()
    }
}
