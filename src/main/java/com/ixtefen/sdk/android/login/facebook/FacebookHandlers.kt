/*
 * Facebook's part in sign-out and in keeping the SDK token alive. FacebookUnAuthHandler logs out
 * of the Facebook SDK on the main thread. FacebookTokenRefresher takes Facebook's current token,
 * exchanges it with the SDK server through FacebookLoginApi and reports the new SDK token through
 * the callback. FacebookTokenOwner only asks Facebook to renew its own token and reports nothing
 * back.
 */
package com.ixtefen.sdk.android.login.facebook

import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.facebook.api.FacebookLoginApi
import com.ixtefen.sdk.android.login.handler.LoginTokenOwner
import com.ixtefen.sdk.android.login.handler.LoginTokenRefresher
import com.ixtefen.sdk.android.login.handler.LoginUnAuthHandler
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSession
import com.ixtefen.sdk.android.login.model.toAuthToken
import com.ixtefen.sdk.android.model.PlatformType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Logs out of Facebook: its saved token and profile are dropped.
 */
internal class FacebookUnAuthHandler : LoginUnAuthHandler {
    /**
     * Main.immediate runs logOut on the main thread without a second dispatch when the caller is
     * already there; the result is true whatever logOut did.
     */
    override suspend fun unAuthorize(): Boolean = withContext(Dispatchers.Main.immediate) {
        LoginManager.getInstance().logOut()
        true
    }
}

/**
 * A Facebook session's SDK token is renewed by exchanging Facebook's current token again; with no
 * valid Facebook token the session has to log in anew (ACCESS_TOKEN_EXPIRED).
 */
internal class FacebookTokenRefresher(private val scope: CoroutineScope) : LoginTokenRefresher {
    override fun refreshToken(session: LoginSession, loginParams: LoginParams, callback: Callback<AuthToken>) {
        scope.launch(Dispatchers.Main.immediate) {
            // An expired Facebook token counts as no token, so the failure comes at once and no
            // request is sent.
            val facebookToken = AccessToken.getCurrentAccessToken()?.takeUnless { it.isExpired }
            val result = if (facebookToken == null) {
                Result.Failure(LoginError.ACCESS_TOKEN_EXPIRED.withCauseMessage("no valid Facebook token"))
            } else {
                // The exchange runs on IO, sending create_grant as false. Its answer goes through
                // toAuthToken with the session token's login platform, or FACEBOOK when the
                // session has no token, and ACCESS_TOKEN_EXCHANGE_FAILED as the error.
                withContext(MSDKDispatchers.IO) {
                    FacebookLoginApi.exchangeFacebookToken(facebookToken.token, false, LoginScenario.from(loginParams).value)
                }.flatMap { it.toAuthToken(session.token?.loginPlatform ?: PlatformType.FACEBOOK, LoginError.ACCESS_TOKEN_EXCHANGE_FAILED) }
            }
            // Reached on the main thread, since the coroutine was launched there and withContext
            // comes back to it.
            callback.onResult(result)
        }
    }
}

/**
 * Facebook's token: refreshed through Facebook when the server refuses it.
 */
internal class FacebookTokenOwner : LoginTokenOwner {
    override fun refreshToken() {
        // Starts Facebook's refresh and returns at once; its outcome is not reported here.
        AccessToken.refreshCurrentAccessTokenAsync()
    }
}
