/*
 * Wraps the OAuth host's binding endpoints for the SDK. The companion builds a Retrofit service on
 * each call, runs each request inside runCatchingError and returns a Result. For guest-token
 * exchange it also turns the server's error code strings into LoginError or CommonError values, so
 * callers get SDK error constants instead of raw codes.
 */
package com.ixtefen.sdk.android.bind.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.bind.model.BindPlatformInfoResponse
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.DataResponse
import com.ixtefen.sdk.android.model.transform
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

internal interface BindApi {

    /**
     * Swaps a guest session for the account tied to the caller's regular token, so the body
     * combines fields from both tokens.
     */
    @POST("/api/v1/oauth/guest/swap:exchange_session")
    suspend fun exchangeGuestToken(
        @Body body: ExchangeGuestTokenRequestParam
    ): Response<DataResponse<AuthTokenResponse>>

    @GET("/bind/app/platform/info/get")
    suspend fun getPlatformBindingInfo(
        @Query("access_token") accessToken: String
    ): Response<BindPlatformInfoResponse>

    companion object {
        fun getApi(): BindApi {
            // A new service instance is created from the OAUTH-host Retrofit on every call, so
            // both endpoints share that host.
            return RetrofitFactory.getRetrofit(ApiHostType.OAUTH)
                .create(BindApi::class.java)
        }

        suspend fun getPlatformBindingInfo(accessToken: String): Result<BindPlatformInfoResponse> {
            return runCatchingError {
                getApi().getPlatformBindingInfo(accessToken).unwrap()
            }
        }

        suspend fun exchangeGuestToken(
            token: AuthToken,
            guestToken: AuthToken
        ): Result<AuthTokenResponse> {
            return runCatchingError {
                // The access token and openId come from the guest token, while the refresh token
                // and openId token come from the other token.
                getApi().exchangeGuestToken(
                    ExchangeGuestTokenRequestParam(
                        accessToken = guestToken.accessToken,
                        openId = guestToken.openId,
                        refreshToken = token.refreshToken,
                        openIdToken = token.openIdToken,
                    )
                ).unwrap()
            }.transform {
                // An unknown or missing code falls to SERVER_ERROR, just as error_server does, and
                // error_open_id and error_params both become INVALID_PARAMETERS.
                when (it.error) {
                    "error_account_not_swapped" -> LoginError.ACCOUNT_NOT_SWAPPED
                    "error_token" -> LoginError.INVALID_TOKEN
                    "error_open_id" -> CommonError.INVALID_PARAMETERS
                    "error_params" -> CommonError.INVALID_PARAMETERS
                    "error_server" -> CommonError.SERVER_ERROR
                    else -> CommonError.SERVER_ERROR
                }
            }
        }
    }
}
