/*
 * Sends a Facebook access token to the OAuth host as a form POST and returns the server's token
 * answer. The companion builds the Retrofit service and fills in the device id, while the
 * interface's defaults fill client_id, source and redirect_uri from the app's metadata and
 * LoginConstants. Callers pick the thread themselves, because the companion does not switch
 * dispatcher.
 */
package com.ixtefen.sdk.android.login.facebook.api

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
 * Exchanges a Facebook access token for an SDK token on the OAuth host.
 */
internal interface FacebookLoginApi {

    /**
     * Retrofit leaves a field whose value is null out of the form, so a null Facebook token is not
     * sent at all.
     */
    @FormUrlEncoded
    @POST("/oauth/token/facebook/exchange")
    suspend fun exchangeFacebookToken(
        @Field("facebook_access_token") userToken: String?,
        @Field("client_id") clientId: String = MetaDataProvider.appId,
        @Field("create_grant") grant: Boolean,
        @Field("login_scenario") scenario: String,
        @Field("device_id") deviceId: String,
        @Field("source") source: Int = MetaDataProvider.channelSource,
        @Field("redirect_uri") redirectUri: String = LoginConstants.REDIRECT_URL,
    ): Response<AuthTokenResponse>

    companion object {
        // Each read builds a new service from the OAuth host's Retrofit.
        private val api: FacebookLoginApi
            get() = RetrofitFactory.getRetrofit(ApiHostType.OAUTH).create(FacebookLoginApi::class.java)

        // Errors of the request or of unwrap come back as a Failure rather than thrown, by way of
        // runCatchingError.
        suspend fun exchangeFacebookToken(token: String?, grant: Boolean, scenario: String): Result<AuthTokenResponse> =
            runCatchingError {
                // The device id is read again on every exchange.
                api.exchangeFacebookToken(
                    userToken = token,
                    grant = grant,
                    scenario = scenario,
                    deviceId = DeviceIdManager.getDeviceId(),
                ).unwrap()
            }
    }
}
