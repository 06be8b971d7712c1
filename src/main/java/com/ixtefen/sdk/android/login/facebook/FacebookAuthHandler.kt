/*
 * Runs Facebook login for the SDK: FacebookAuthManager drives the Facebook UI and yields an
 * AccessToken, which this handler then trades for the SDK's own token through the base class's
 * exchange path and FacebookLoginApi. The manager's callback is wired once at construction, so
 * authorize only starts the flow, and the outcome arrives later through callback.
 */
package com.ixtefen.sdk.android.login.facebook

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.facebook.FacebookSdk
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.facebook.api.FacebookLoginApi
import com.ixtefen.sdk.android.login.handler.ThirdPartyAuthHandler
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.model.PlatformType

internal class FacebookAuthHandler(
    activity: Activity,
    activityResultCaller: ActivityResultCaller
) : ThirdPartyAuthHandler(activity) {

    /**
     * Matches FacebookLoginComponent's supported type and the LoginParams(PlatformType.FACEBOOK) default in
     * FacebookAuthManager.
     */
    override val platformType: Int = PlatformType.FACEBOOK

    private val facebookAuthManager: FacebookAuthManager =
        FacebookAuthManager(activity, activityResultCaller)

    init {
        // On success only the raw token string goes on to exchangeToken. A failure skips the
        // exchange and goes straight to callback, which may still be null if no listener has been
        // set.
        this.facebookAuthManager.setCallback { result ->
            when (result) {
                is Result.Success -> {
                    exchangeToken(result.data.token)
                }

                is Result.Failure -> {
                    callback?.onResult(Result.Failure(result.error.withCauseMessage(null)))
                }
            }
        }
    }

    override fun authorize(loginParams: LoginParams) {
        // Logs the Graph API version in effect, which FacebookLoginComponent.match sets from the
        // SDK configs.
        Logger.i("FB graph api version: ${FacebookSdk.getGraphApiVersion()}")
        facebookAuthManager.login(loginParams)
    }

    override suspend fun unAuthorize(): Boolean {
        return FacebookUnAuthHandler().unAuthorize()
    }

    override suspend fun requestExchangeToken(
        thirdPartyToken: ThirdPartyToken,
        grant: Boolean,
        scenario: LoginScenario,
    ): Result<AuthTokenResponse> {
        return FacebookLoginApi.exchangeFacebookToken(thirdPartyToken.tokenString, grant, scenario.value)
    }
}
