/*
 * Decides whether a stored login session's token can be trusted as is, must be checked with the
 * server, or must be refreshed first, and reports the outcome through the caller's listener.
 * verifyToken compares the time since the last inspection with the configured inspect interval,
 * and the time left before expiry with the refresh interval. inspectToken runs on the activity's
 * lifecycle scope, saves the returned token and updates the status flags. Inspection failures go
 * to handleInspectTokenError, which tries refreshToken for some codes before closing the session.
 * The session's token and status are updated in place.
 */
package com.ixtefen.sdk.android.login

import android.app.Activity
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.LoginTokenApi
import com.ixtefen.sdk.android.login.api.TokenErrorReason
import com.ixtefen.sdk.android.login.handler.DefaultLoginTokenRefresher
import com.ixtefen.sdk.android.login.handler.LoginHandlersFactory
import com.ixtefen.sdk.android.login.handler.LoginTokenRefresher
import com.ixtefen.sdk.android.login.listener.OnLoginListener
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSession
import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import com.ixtefen.sdk.android.login.storage.LoginSharedPref
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.model.PlatformType
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * invalidSession is called only when a refresh, tried after certain inspection error codes, fails.
 */
class LoginTokenVerifier(
    activity: Activity,
    private val invalidSession: (LoginSession) -> Unit
) : CoroutineScope by activity.getLifecycleScope() {

    /**
     * Created on first use, so the Facebook refresher is only built when a Facebook session needs
     * refreshing.
     */
    private val facebookTokenRefresher by lazy { LoginHandlersFactory.getTokenRefresher(activity, PlatformType.FACEBOOK) }
    private val defaultLoginTokenRefresher: LoginTokenRefresher by lazy { DefaultLoginTokenRefresher(this) }

    fun verifyToken(
        session: LoginSession,
        loginParams: LoginParams,
        listener: OnLoginListener
    ) {
        // A session without a token returns here without ever calling the listener.
        val token = session.token ?: return
        // Config intervals are in milliseconds and token times are in seconds, so everything is
        // compared in seconds.
        val nowInSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
        val inspectTokenElapsedTime = nowInSeconds - token.lastInspectTimeInSeconds
        val inspectInterval = MSDK.getConfigs().inspectTokenInterval
        // Example: an inspect interval of 3,600,000 ms is 3600 s, so an inspection done 1800 s ago
        // sends no request and just reports the current status.
        if (inspectTokenElapsedTime <= TimeUnit.MILLISECONDS.toSeconds(inspectInterval)) {
            Logger.d("no need for another inspection - last ${TimeUnit.SECONDS.toMinutes(inspectTokenElapsedTime)} minutes ago")
            listener.onSessionStatusChanged(session.status)
        } else {
            val timeUntilExpired = token.expiryTimeInSeconds - nowInSeconds
            // An expired token (negative remaining time) or one expiring within the refresh
            // interval is refreshed. Example: with a refresh interval of 86,400 s, a token with
            // 3600 s left is refreshed.
            if (timeUntilExpired >= 0 && timeUntilExpired >= TimeUnit.MILLISECONDS.toSeconds(MSDK.getConfigs().refreshTokenInterval)) {
                Logger.d("${TimeUnit.SECONDS.toHours(timeUntilExpired)} hours until the token expires")
                inspectToken(session, loginParams, listener)
            } else {
                // The lambda runs only if the refresh fails, so a failed refresh falls back to
                // inspecting the existing token and ignores the refresh error.
                refreshToken(session, loginParams, listener) {
                    inspectToken(session, loginParams, listener)
                }
            }
        }
    }

    private fun inspectToken(
        session: LoginSession,
        loginParams: LoginParams,
        listener: OnLoginListener
    ) {
        val token = session.token ?: return
        // Runs on the main thread without re-dispatch when already there, inside the activity's
        // lifecycle scope.
        launch(Dispatchers.Main.immediate) {
            val responseResult = InspectTokenRequest().also {
                // The session's open id is preferred, and the login params' id is used when it is
                // null.
                it.openId = session.openUserId ?: loginParams.openUserId
                it.token = token.accessToken
                it.sdkUid = session.sdkUid
                it.version = token.version
                it.loginParams = loginParams
            }.let { LoginTokenApi.inspectToken(it) }
            when (responseResult) {
                is Result.Success -> {
                    val tokenResp = responseResult.data
                    // The new token is saved to storage before it replaces the session's token.
                    LoginSharedPref.build(loginParams).saveToken(tokenResp)
                    session.token = tokenResp
                    // Clears FLAG_INSPECT_TOKEN_FAILED on the session's status object, then
                    // reports the result of adding FLAG_INSPECT_TOKEN_SUCCEEDED.
                    listener.onSessionStatusChanged(session.status.also {
                        it.clearFlag(LoginSessionStatus.FLAG_INSPECT_TOKEN_FAILED)
                    }.addFlag(LoginSessionStatus.FLAG_INSPECT_TOKEN_SUCCEEDED))
                }
                is Result.Failure -> {
                    val error = responseResult.error
                    // The failure cause's message serves as the error code. A null message becomes
                    // an empty string, which reaches the else branch below.
                    handleInspectTokenError(error.cause.message.orEmpty(), session, loginParams, listener)
                }
            }
        }
    }

    private fun handleInspectTokenError(
        errorCode: String,
        session: LoginSession,
        loginParams: LoginParams,
        listener: OnLoginListener
    ) {
        Logger.w("inspection error $errorCode")
        // Codes that TokenErrorReason cannot map are reported as INVALID_TOKEN.
        val error: MSDKError = TokenErrorReason.toError(errorCode) ?: LoginError.INVALID_TOKEN
        // Only these three codes try a refresh. If it succeeds, refreshToken reports
        // TOKEN_AVAILABLE and no error is sent.
        when (errorCode) {
            "invalid_grant", "error_token", "error_token_session" -> {
                refreshToken(session, loginParams, listener) {
                    // Reached only after the refresh has failed, so the session is invalidated
                    // before the closed status is reported.
                    invalidSession.invoke(session)
                    // if platform unsupported is returned, we still notify the normal error
                    val finalError = if (it.code == CommonError.UNSUPPORTED_OPERATION.code) {
                        error
                    } else {
                        it
                    }
                    listener.onSessionStatusChanged(
                        LoginSessionStatus.CLOSED_WITH_ERROR, finalError
                    )
                }
            }
            else -> {
                // Any other code closes the session at once without trying a refresh.
                listener.onSessionStatusChanged(
                    LoginSessionStatus.CLOSED_WITH_ERROR, error
                )
            }
        }
    }

    private fun refreshToken(
        session: LoginSession,
        loginParams: LoginParams,
        listener: OnLoginListener,
        onFailed: (MSDKError) -> Unit
    ) {
        Logger.d("refresh token")
        // GARENA and GUEST sessions share the default refresher. Any other platform gets null.
        val refresher = when {
            session.matchToken(PlatformType.FACEBOOK) -> facebookTokenRefresher
            session.matchToken(PlatformType.GARENA) -> defaultLoginTokenRefresher
            session.matchToken(PlatformType.GUEST) -> defaultLoginTokenRefresher
            else -> null
        }
        if (refresher != null) {
            refresher.refreshToken(session, loginParams) { result ->
                when (result) {
                    is Result.Success -> {
                        val authToken = result.data
                        val status = LoginSessionStatus.TOKEN_AVAILABLE
                        LoginSharedPref.build(loginParams).saveToken(authToken)
                        session.token = authToken
                        // The status is replaced outright here, unlike the inspection path, which
                        // only adjusts flags.
                        session.status = status
                        listener.onSessionStatusChanged(status)
                    }
                    is Result.Failure -> {
                        onFailed.invoke(result.error)
                    }
                }
            }
        } else {
            // With no refresher for the platform, no request is made and onFailed receives
            // UNSUPPORTED_OPERATION.
            onFailed.invoke(CommonError.UNSUPPORTED_OPERATION)
        }
    }

}
