/*
 * Signs a user in with Google and turns the Google ID token into an SDK auth token. A Google
 * Sign-In client is built once at construction, and if that build fails both authorize and
 * unAuthorize hand off to GoogleWebAuthHandler. Otherwise authorize either reuses the ID token of
 * a cached, unexpired account or opens the Google sign-in activity through the launcher registered
 * at construction, and that activity's result comes back in onActivityResult. Both success paths
 * pass the ID token to the inherited exchangeToken, while every failure is sent to the inherited
 * callback as a Result.Failure. requestExchangeToken forwards the token to GoogleLoginApi.
 */
package com.ixtefen.sdk.android.login.google

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.contract.ActivityResultContracts
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.launchSafely
import com.ixtefen.sdk.android.exts.withCause
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.google.api.GoogleLoginApi
import com.ixtefen.sdk.android.login.handler.ThirdPartyAuthHandler
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformType
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException

internal class GoogleAuthHandler(
    private val activity: Activity,
    activityResultCaller: ActivityResultCaller,
) : ThirdPartyAuthHandler(activity), ActivityResultCallback<ActivityResult> {

    override val platformType: Int = PlatformType.GOOGLE

    /**
     * Built once per handler; a Failure here sends every later authorize and unAuthorize call to
     * the web flow.
     */
    private val googleSignInClient: Result<GoogleSignInClient> =
        GoogleSignInClientBuilder(activity).build()

    private val webAuthHandler: GoogleWebAuthHandler = GoogleWebAuthHandler(activity)

    /**
     * Registered while the handler is being constructed, because AndroidX requires
     * registerForActivityResult before the caller reaches STARTED; this handler is the callback
     * that receives the result.
     */
    private val activityResultLauncher = activityResultCaller.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        this
    )

    override fun authorize(loginParams: LoginParams) {
        if (googleSignInClient is Result.Failure) {
            //Google play services is not available, launch web auth handler instead
            webAuthHandler.authorize(loginParams)
            return
        }

        // Null when there is no signed-in account, when the account is expired, or when it holds
        // no ID token; each of these cases leads to the interactive sign-in page below.
        val idTokenCache =
            GoogleSignIn.getLastSignedInAccount(activity)?.takeIf {
                !it.isExpired
            }?.let {
                it.idToken?.also {
                    Logger.d("already login")
                } ?: run {
                    Logger.d("got token failed")
                    null
                }
            }

        if (null == idTokenCache) {
            //google sign in page
            Logger.d("starting google sign in page")
            val signInIntent =
                (googleSignInClient as Result.Success<GoogleSignInClient>).data.signInIntent
            // launchSafely wraps the launch in a Result; only a failure is reported here, and a
            // successful launch continues in onActivityResult.
            val launchResult = activityResultLauncher.launchSafely(signInIntent)
            if (launchResult is Result.Failure) {
                callback?.onResult(launchResult)
            }
        } else {
            //exchange token immediately
            exchangeToken(idTokenCache)
        }
    }

    /**
     * Returns the sign-out outcome of whichever path the client build at construction chose.
     */
    override suspend fun unAuthorize(): Boolean {
        if (googleSignInClient is Result.Failure) {
            //Google play services is not available, do web auth handler's job instead
            return webAuthHandler.unAuthorize()
        }
        return GoogleUnAuthHandler(
            (googleSignInClient as Result.Success<GoogleSignInClient>).data
        ).unAuthorize()
    }

    override fun onActivityResult(result: ActivityResult) {
        // Any result code other than RESULT_OK, including a back press, is reported as a user
        // cancellation at the end.
        if (result.resultCode == Activity.RESULT_OK) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
            try {
                // getResult throws ApiException when sign-in failed, and a null account falls
                // through to the run branch below.
                task.getResult(ApiException::class.java)?.apply {
                    when {
                        isExpired -> {
                            Logger.d("google account is expired")
                            callback?.onResult(
                                Result.Failure(
                                    LoginError.ACCESS_TOKEN_EXPIRED.withCauseMessage("google account is expired")
                                )
                            )
                            // Because apply is inline, this return leaves onActivityResult itself,
                            // so no token exchange starts for an expired account.
                            return
                        }

                        else -> {
                            Logger.d("Google login success")
                            exchangeToken(idToken)
                        }
                    }
                } ?: run {
                    Logger.d("google account is null")
                    callback?.onResult(
                        Result.Failure(
                            LoginError.INVALID_TOKEN.withCauseMessage("google account is null")
                        )
                    )
                }
            } catch (e: ApiException) {
                val code = e.getStatusCode()
                Logger.w("signInResult:failed code=$code")
                // A cancelled sign-in maps to USER_CANCELLED, the same error as a non-OK result
                // code; every other status code becomes LOGIN_FAILED carrying the exception.
                if (code == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                    callback?.onResult(
                        Result.Failure(
                            CommonError.USER_CANCELLED.withCauseMessage()
                        )
                    )
                } else {
                    callback?.onResult(
                        Result.Failure(
                            LoginError.LOGIN_FAILED.withCause(e)
                        )
                    )
                }
            }
        } else {
            callback?.onResult(Result.Failure(CommonError.USER_CANCELLED.withCauseMessage()))
        }
    }

    /**
     * Sends the token string, the grant flag and the scenario's value to the Google exchange call
     * of GoogleLoginApi and returns its result unchanged.
     */
    override suspend fun requestExchangeToken(
        thirdPartyToken: ThirdPartyToken,
        grant: Boolean,
        scenario: LoginScenario,
    ): Result<AuthTokenResponse> {
        return GoogleLoginApi.exchangeGoogleToken(
            thirdPartyToken.tokenString,
            grant,
            scenario.value
        )
    }

}
