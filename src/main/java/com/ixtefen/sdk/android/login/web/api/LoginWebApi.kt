/*
 * Declares the token-exchange endpoint and a helper that calls it. The Retrofit method sends a
 * form-encoded POST to the OAUTH host. Its defaults fill grant type, redirect URI, source, client
 * id and client secret, leaving only code and device id to the caller. The companion's
 * exchangeTokenByCode supplies those two, unwraps the Response, and wraps the outcome in a Result
 * via runCatchingError.
 */
package com.ixtefen.sdk.android.login.web.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.deviceId.DeviceIdManager
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.LoginConstants
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.utils.MetaDataProvider
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

internal interface LoginWebApi {

    /**
     * Kotlin evaluates default arguments at each call, so the MetaDataProvider values and the app
     * key are read anew for every request.
     */
    @FormUrlEncoded
    @POST("/oauth/token/exchange")
    suspend fun exchangeTokenByCode(
        @Field("grant_type") grantType: String = "authorization_code",
        @Field("code") code: String,
        @Field("device_id") deviceId: String,
        @Field("redirect_uri") redirectUri: String = LoginConstants.REDIRECT_URL,
        @Field("source") source: Int = MetaDataProvider.channelSource,
        @Field("client_id") clientId: String = MetaDataProvider.appId,
        @Field("client_secret") clientSecret: String = MetaDataProvider.getAppKey()
    ): Response<AuthTokenResponse>

    companion object {
        // A new service instance is created on each access
        private val api: LoginWebApi
            get() = RetrofitFactory.getRetrofit(ApiHostType.OAUTH).create(LoginWebApi::class.java)

        // Each request goes through the api getter, so it builds a fresh service instance.
        // Only the code and device id vary between calls.
        suspend fun exchangeTokenByCode(
            code: String
        ): Result<AuthTokenResponse> {
            // DeviceIdManager.getDeviceId is called each time, inside the same block as the
            // request.
            return runCatchingError {
                api.exchangeTokenByCode(
                    code = code,
                    deviceId = DeviceIdManager.getDeviceId()
                ).unwrap()
            }
        }
    }
}
