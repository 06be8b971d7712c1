/*
 * Wraps the Facebook LoginManager so that a caller receives one Callback<AccessToken> outcome.
 * Construction registers an activity-result launcher tied to a private CallbackManager, and
 * unregisters from LoginManager when the activity is destroyed. setCallback attaches a
 * FacebookCallback that maps success, cancel and error to Result values. login either answers at
 * once from a cached valid token or launches the Facebook UI, so setCallback must run before login
 * for either path to reach a listener.
 */
package com.ixtefen.sdk.android.login.facebook

import android.app.Activity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.whenDestroy
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.facebook.model.FacebookLoginParams
import com.ixtefen.sdk.android.login.facebook.model.FacebookPermission
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformType
import java.util.UUID

internal class FacebookAuthManager(activity: Activity, activityResultCaller: ActivityResultCaller) :
    ActivityResultCallback<CallbackManager.ActivityResultParameters> {

    companion object {
        private val DEFAULT_AUTH_PERMISSION: Set<FacebookPermission> = setOf(
            FacebookPermission.PROFILE,
            FacebookPermission.EMAIL,
            FacebookPermission.FRIENDS
        )
    }

    private val callbackManager: CallbackManager = CallbackManager.Factory.create()

    private var callback: Callback<AccessToken>? = null

    /**
     * One id per manager instance, passed to the login contract for every launch from this
     * manager.
     */
    private val loginID = UUID.randomUUID().toString()

    /**
     * registerForActivityResult must run before the caller reaches STARTED, so this manager has to
     * be built early, such as while the activity is being created.
     */
    private val launcher: ActivityResultLauncher<Collection<String>> =
        activityResultCaller.registerForActivityResult(
            LoginManager.getInstance().createLogInActivityResultContract(callbackManager, loginID),
            this
        )

    init {
        // LoginManager is a process-wide singleton; without this step it would keep the
        // registration for this callbackManager after the activity is gone.
        activity.whenDestroy {
            LoginManager.getInstance().unregisterCallback(callbackManager)
        }
    }

    fun setCallback(callback: Callback<AccessToken>) {
        this.callback = callback

        LoginManager.getInstance().registerCallback(
            callbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) {
                    // Reads the SDK's current token instead of the token in result; a null or
                    // expired token is reported as INVALID_TOKEN.
                    val currentAccessToken = AccessToken.getCurrentAccessToken()
                    if (currentAccessToken != null && !currentAccessToken.isExpired) {
                        callback.onResult(Result.Success(currentAccessToken))
                        return
                    }

                    callback.onResult(Result.Failure(LoginError.INVALID_TOKEN.withCauseMessage(null)))
                }

                override fun onCancel() {
                    callback.onResult(Result.Failure(CommonError.USER_CANCELLED.withCauseMessage(null)))
                }

                override fun onError(error: FacebookException) {
                    val errorMessage = error.localizedMessage.orEmpty()
                    Logger.e("FB login fail, exception: $errorMessage")
                    callback.onResult(Result.Failure(LoginError.LOGIN_FAILED.withCauseMessage(errorMessage)))
                }
            }
        )
    }

    fun login(
        loginParams: LoginParams = LoginParams(PlatformType.FACEBOOK)
    ) {
        val currentAccessToken = AccessToken.getCurrentAccessToken()
        // A cached, unexpired token ends the flow without showing any UI. The call is null-safe
        // because setCallback may not have run yet.
        if (currentAccessToken != null && !currentAccessToken.isExpired) {
            callback?.onResult(Result.Success(currentAccessToken))
            return
        }

        // Explicit Facebook permissions take priority; an empty set or non-Facebook params fall
        // back to the default set. For example, FacebookLoginParams holding only EMAIL launches
        // with just EMAIL's value, while plain LoginParams launches with PROFILE, EMAIL and
        // FRIENDS.
        val permissions = if (loginParams is FacebookLoginParams) {
            loginParams.permissions.ifEmpty {
                DEFAULT_AUTH_PERMISSION
            }
        } else {
            DEFAULT_AUTH_PERMISSION
        }
        launcher.launch(permissions.map { it.value })
    }

    override fun onActivityResult(result: CallbackManager.ActivityResultParameters) {
        // Results are delivered through the callback registered on callbackManager
    }
}
