/*
 * Drives Twitter login for a ComponentActivity. It tries SSO through the installed app first and
 * falls back to a web OAuth flow when SSO cannot start. Both handlers are authorized through one
 * shared auth state. Their results arrive either from the registered activity-result launcher or
 * from the OAuthViewModel's observed result, and both paths feed onActivityResult with the
 * configured request code. Twitter outcomes pass through CallbackWrapper and become this SDK's
 * Success or Failure. Call setCallback before authorize so that results have a receiver.
 */
package com.twitter.sdk.android.core.identity

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.Result.Failure
import com.ixtefen.sdk.android.Result.Success
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.model.CommonError
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession

class CustomTwitterAuthClient(
    activity: ComponentActivity,
    activityResultCaller: ActivityResultCaller,
    core: TwitterCore = TwitterCore.getInstance(),
) : TwitterAuthClient(core, core.authConfig, core.sessionManager, AUTH_STATE_INSTANCE),
    ActivityResultCallback<ActivityResult> {

    companion object {
        /**
         * Held in the companion object, so every client instance shares one auth state and
         * whatever handler it currently holds.
         */
        private val AUTH_STATE_INSTANCE = CustomTwitterAuthState()
    }

    private var callback: Callback<TwitterSession>? = null
    private val oAuthViewModel by activity.viewModels<TwitterWebLoginFragment.OAuthViewModel>()
    /**
     * Registration happens during construction. AndroidX requires this before the caller reaches
     * STARTED, so the client must be built early in the caller's lifecycle.
     */
    private val ssoAuthLauncher: ActivityResultLauncher<Intent> =
        activityResultCaller.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this)

    init {
        // Results posted by the web login flow are sent through the same onActivityResult path as
        // SSO results.
        oAuthViewModel.observeResult(activity) {
            onActivityResult(it)
        }
    }

    /**
     * Each call creates a fresh wrapper over the session manager. The inner object reads callback
     * when a result arrives, not when it is built, so a later setCallback still takes effect.
     */
    private fun buildTwitterCallback() = TwitterAuthClient.CallbackWrapper(
        sessionManager,
        object : com.twitter.sdk.android.core.Callback<TwitterSession>() {
            override fun success(result: com.twitter.sdk.android.core.Result<TwitterSession>) {
                callback?.onResult(Success(result.data))
            }

            override fun failure(exception: TwitterException) {
                // A cancellation maps to USER_CANCELLED with no message. Any other exception
                // becomes LOGIN_FAILED, with an empty message when the exception has none.
                when (exception) {
                    is TwitterCancelAuthException -> callback?.onResult(
                        Failure(
                            CommonError.USER_CANCELLED.withCauseMessage(
                                null,
                            ),
                        ),
                    )

                    else -> callback?.onResult(
                        Failure(
                            LoginError.LOGIN_FAILED.withCauseMessage(
                                exception.message ?: "",
                            ),
                        ),
                    )
                }
            }
        },
    )

    /**
     * This only updates the handler the shared state currently holds, and only when that handler
     * is an AuthorizeLauncher. Handlers created later get their own wrapper in authorizeUsingSSO
     * or authorizeUsingOAuth.
     */
    fun setCallback(callback: Callback<TwitterSession>) {
        this.callback = callback
        (AUTH_STATE_INSTANCE.authHandler as? AuthorizeLauncher)?.setTwitterCallback(
            buildTwitterCallback(),
        )
    }

    fun authorize(activity: Activity): Result<String> {
        // SUCCESS only means an attempt was made. The session, or the failure when neither SSO nor
        // OAuth could start, arrives later through the callback.
        return if (activity.isFinishing) {
            Failure(
                CommonError.UNSUPPORTED_OPERATION.withCauseMessage(
                    "Twitter Cannot authorize, activity is finishing.",
                ),
            )
        } else {
            handleAuthorize(activity)
            Result.SUCCESS
        }
    }

    // Falls back to the web OAuth flow when SSO cannot be started
    private fun handleAuthorize(activity: Activity) {
        val sso = authorizeUsingSSO(activity)
        // Only a failure to start SSO triggers OAuth. An SSO flow that starts and later fails is
        // reported through the callback instead.
        if (sso is Failure) {
            val oauth = authorizeUsingOAuth(activity)
            if (oauth is Failure) {
                callback?.onResult(Failure(oauth.error.withCauseMessage(null)))
            }
        }
    }

    private fun authorizeUsingSSO(activity: Activity): Result<String> = when {
        SSOAuthHandler.isAvailable(activity) -> {
            Logger.i("Twitter Using SSO")
            // The shared state's result is returned unchanged, so a Failure here sends
            // handleAuthorize on to OAuth.
            AUTH_STATE_INSTANCE.authorize(
                activity,
                CustomSSOAuthHandler(
                    ssoAuthLauncher,
                    authConfig,
                ).apply {
                    setTwitterCallback(buildTwitterCallback())
                },
            )
        }

        else -> {
            Failure(
                CommonError.APP_NOT_INSTALLED.withCauseMessage(
                    "Twitter SSO is not available.",
                ),
            )
        }
    }

    private fun authorizeUsingOAuth(activity: Activity): Result<String> {
        Logger.i("Twitter Using OAuth")
        return AUTH_STATE_INSTANCE.authorize(
            activity,
            CustomTwitterOAuthHandler(authConfig).apply {
                setTwitterCallback(buildTwitterCallback())
            },
        )
    }

    override fun onActivityResult(result: ActivityResult) {
        // The launcher's result carries no request code. Supplying the configured one lets the
        // handler's request-code check in handleOnActivityResult match.
        onActivityResult(authConfig.requestCode, result.resultCode, result.data)
    }
}
