/*
 * Runs Twitter sign-in for the login flow. authorize starts the Twitter auth client, and the
 * callback registered in init later receives the session or a failure. On success, the session's
 * token and secret are wrapped in a TwitterToken and passed to exchangeToken. requestExchangeToken
 * sends that token and secret to TwitterLoginApi. Failures from starting login or from the Twitter
 * callback go straight to callback.
 */
package com.ixtefen.sdk.android.login.twitter

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.handler.ThirdPartyAuthHandler
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.twitter.api.TwitterLoginApi
import com.ixtefen.sdk.android.model.PlatformType

class TwitterAuthHandler(
    activity: Activity,
    activityResultCaller: ActivityResultCaller
) : ThirdPartyAuthHandler(activity) {

    private val twitterAuthManager = TwitterAuthManager(activity, activityResultCaller)

    override val platformType = PlatformType.TWITTER

    /**
     * The callback is registered at construction, ahead of any authorize call, so session results
     * that arrive after login reach this handler.
     */
    init {
        twitterAuthManager.setCallback {
            when (it) {
                is Result.Success -> {
                    val twitterSession = it.data
                    val token = twitterSession.authToken.token
                    val secret = twitterSession.authToken.secret
                    Logger.d("Twitter token received")

                    exchangeToken(TwitterToken(token, secret))
                }
                is Result.Failure -> {
                    callback?.onResult(it)
                }
            }
        }
    }

    /**
     * Only an immediate Failure from login is reported here. A Success is not forwarded, because
     * the session result arrives later through the callback set in init.
     */
    override fun authorize(loginParams: LoginParams) {
        val result = twitterAuthManager.login()
        if (result is Result.Failure) {
            callback?.onResult(result)
        }
    }

    override suspend fun unAuthorize(): Boolean {
        return TwitterUnAuthHandler().unAuthorize()
    }

    override suspend fun requestExchangeToken(
        thirdPartyToken: ThirdPartyToken,
        grant: Boolean,
        scenario: LoginScenario,
    ): Result<AuthTokenResponse> {

        // A token that is not a TwitterToken yields INVALID_TOKEN without calling the API, since
        // the secret is only available on TwitterToken.
        return (thirdPartyToken as? TwitterToken)?.let {
            TwitterLoginApi.exchangeTwitterToken(it.tokenString, grant, scenario.value, it.secret)
        }
            ?: Result.Failure(LoginError.INVALID_TOKEN)
    }

    /**
     * Carries the OAuth token secret alongside the token string, because the exchange call needs
     * both.
     */
    private class TwitterToken(token: String, val secret: String) : StringToken(token)
}
