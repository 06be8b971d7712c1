/*
 * Signs the user in to Google Play Games and gets a server-side auth code to exchange for an SDK
 * token. authorize checks Play services and the configured app id, then asks whether the user is
 * already authenticated. If the user is, it goes straight to requestAuthToken; otherwise login
 * runs the interactive sign-in first. requestAuthToken needs the server client id and passes the
 * returned code to exchangeToken, and requestExchangeToken sends a token string to PlayGamesApi.
 * At each step a failure is reported through callback and the chain stops.
 */
package com.ixtefen.sdk.android.login.pgs

import android.app.Activity

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.googleplay.utils.GooglePlayServiceChecker
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.handler.ThirdPartyAuthHandler
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.pgs.api.PlayGamesApi
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.google.android.gms.games.PlayGames

internal class PlayGamesAuthHandler(activity: Activity) : ThirdPartyAuthHandler(activity) {
    override val platformType: Int = PlatformType.GOOGLE_PLAY_GAMES

    /**
     * Created lazily, so the client is first obtained for the activity when a sign-in step needs
     * it.
     */
    private val gamesSignInClient by lazy {
        PlayGames.getGamesSignInClient(activity)
    }

    override fun authorize(loginParams: LoginParams) {
        // check google play service
        GooglePlayServiceChecker.getServiceState().also {
            // Passes the checker's failure through unchanged and stops before any Play Games call.
            if (it is Result.Failure) {
                callback?.onResult(it)
                return
            }
        }

        // check play game app id
        if (!MetaDataProvider.hasGooglePlayGameAppId()) {
            Logger.e("Google Play Games app id is invalid")
            callback?.onResult(
                Result.Failure(
                    CommonError.INVALID_PARAMETERS.withCauseMessage("Google Play Games app id is invalid")
                )
            )
            return
        }

        // skip the sign-in flow if already authenticated
        gamesSignInClient.isAuthenticated().addOnCompleteListener { isAuthenticatedTask ->
            val isAuthenticated =
                isAuthenticatedTask.isSuccessful && isAuthenticatedTask.result.isAuthenticated

            // A failed isAuthenticated task counts as not signed in, so the interactive sign-in is
            // tried instead of an error being reported.
            if (isAuthenticated) {
                requestAuthToken()
            } else {
                login()
            }
        }
    }

    /**
     * No Play Games sign-out call is made, and the method always returns true.
     */
    override suspend fun unAuthorize(): Boolean = true

    private fun login() {
        Logger.d("Request Play Games login")
        // Success needs both a completed task and an authenticated result. A completed task with
        // isAuthenticated false is reported as LOGIN_FAILED, and its cause message is null because
        // the task has no exception.
        gamesSignInClient.signIn().addOnCompleteListener { signInTask ->
            if (signInTask.isSuccessful && signInTask.result.isAuthenticated) {
                requestAuthToken()
            } else {
                callback?.onResult(
                    Result.Failure(
                        LoginError.LOGIN_FAILED.withCauseMessage(
                            signInTask.exception?.localizedMessage
                        )
                    )
                )
            }
        }
    }

    private fun requestAuthToken() {
        val serverClientId = MetaDataProvider.getGooglePlayGamesClientId()
        // An empty client id stops the flow before any server-side access request is made.
        if (serverClientId.isEmpty()) {
            Logger.e("Google Play Games Client Id is invalid")
            callback?.onResult(
                Result.Failure(
                    CommonError.INVALID_PARAMETERS.withCauseMessage("Google Play Games Client Id is invalid")
                )
            )
        } else {
            Logger.d("Request Play Games OAuth token")
            // The false argument means a refresh token is not forced on this request.
            gamesSignInClient.requestServerSideAccess(serverClientId, false)
                .addOnCompleteListener { tokenTask ->
                    if (tokenTask.isSuccessful) {
                        // The task result is a one-time auth code, which is handed on to be
                        // exchanged on the server.
                        val authCode = tokenTask.result
                        Logger.d("Got google play games token")

                        exchangeToken(authCode)
                    } else {
                        // This failure is reported as INVALID_LOGIN_STATUS rather than
                        // LOGIN_FAILED, because the user has already signed in at this point.
                        callback?.onResult(
                            Result.Failure(
                                LoginError.INVALID_LOGIN_STATUS.withCauseMessage(
                                    tokenTask.exception?.localizedMessage
                                )
                            )
                        )
                    }
                }
        }
    }

    override suspend fun requestExchangeToken(
        thirdPartyToken: ThirdPartyToken,
        grant: Boolean,
        scenario: LoginScenario
    ): Result<AuthTokenResponse> {
        // The grant flag and scenario.value are forwarded as given, and PlayGamesApi's Result is
        // returned unchanged.
        return PlayGamesApi.exchangeGooglePlayGamesToken(
            thirdPartyToken.tokenString,
            grant,
            scenario.value,
        )
    }
}
