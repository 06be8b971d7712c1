/*
 * Sends a Google Sign-In ID token to the OAuth host as a form POST and returns the server's token
 * answer. The companion builds the service and adds the device id. The interface's defaults fill
 * client_id, source and redirect_uri from the app's metadata and LoginConstants. No dispatcher is
 * chosen here; the caller's coroutine context decides the thread.
 */
package com.ixtefen.sdk.android.login.google.api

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

/**
 * Exchanges a Google Sign-In ID token for an SDK token on the OAuth host.
 */
internal interface GoogleLoginApi {

    /**
     * The form's field names are what the server reads; a null ID token is left out of the form by
     * Retrofit.
     */
    @FormUrlEncoded
    @POST("/oauth/token/google/exchange")
    suspend fun exchangeGoogleToken(
        @Field("google_id_token") idToken: String?,
        @Field("client_id") clientId: String = MetaDataProvider.appId,
        @Field("create_grant") grant: Boolean,
        @Field("login_scenario") scenario: String,
        @Field("device_id") deviceId: String,
        @Field("source") source: Int = MetaDataProvider.channelSource,
        @Field("redirect_uri") redirectUri: String = LoginConstants.REDIRECT_URL,
    ): Response<AuthTokenResponse>

    companion object {
        // Built anew from the OAuth host's Retrofit on every read.
        private val api: GoogleLoginApi
            get() = RetrofitFactory.getRetrofit(ApiHostType.OAUTH).create(GoogleLoginApi::class.java)

        // Request failures and a failed unwrap become a Result.Failure through runCatchingError
        // instead of being thrown.
        suspend fun exchangeGoogleToken(idToken: String?, grant: Boolean, scenario: String): Result<AuthTokenResponse> =
            runCatchingError {
                // The device id is fetched on each call.
                api.exchangeGoogleToken(
                    idToken = idToken,
                    grant = grant,
                    scenario = scenario,
                    deviceId = DeviceIdManager.getDeviceId(),
                ).unwrap()
            }
    }
}
