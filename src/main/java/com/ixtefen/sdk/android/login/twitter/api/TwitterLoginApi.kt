/*
 * Exchanges a Twitter access token and secret for an SDK auth token by sending a form-encoded POST
 * to the OAuth host's exchange endpoint. The companion builds a Retrofit proxy for that host,
 * looks up the device id and sends the request. The client id, channel source and redirect URI
 * come from defaults. The unwrapped response is returned inside a Result, so callers branch on
 * success or failure instead of reading the HTTP response.
 */
package com.ixtefen.sdk.android.login.twitter.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.LoginConstants
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.ixtefen.sdk.android.deviceId.DeviceIdManager
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.runCatchingError
import retrofit2.Response
import retrofit2.create
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface TwitterLoginApi {

    /**
     * client_id, source and redirect_uri default to MetaDataProvider and LoginConstants values, so
     * callers pass only the token, secret, grant flag, scenario and device id.
     */
    @FormUrlEncoded
    @POST("/oauth/token/twitter/exchange")
    suspend fun exchangeTwitterToken(
        @Field("twitter_access_token")
        userToken: String,
        @Field("token_secret")
        tokenSecret: String,
        @Field("client_id")
        clientId: String = MetaDataProvider.appId,
        @Field("create_grant")
        grant: Boolean,
        @Field("login_scenario")
        scenario: String,
        @Field("device_id")
        deviceId: String,
        @Field("source")
        source: Int = MetaDataProvider.channelSource,
        @Field("redirect_uri")
        redirectUri: String = LoginConstants.REDIRECT_URL,
    ): Response<AuthTokenResponse>

    companion object {

        private fun getApi(): TwitterLoginApi {
            // A new proxy is created on each call; nothing here caches it.
            return RetrofitFactory.getRetrofit(ApiHostType.OAUTH).create<TwitterLoginApi>()
        }

        suspend fun exchangeTwitterToken(
            userToken: String,
            grant: Boolean,
            scenario: String,
            tokenSecret: String,
        ): Result<AuthTokenResponse> {
            // Proxy creation, the device id lookup, the request and unwrap all run inside
            // runCatchingError, which builds the Result returned here.
            return runCatchingError {
                val api = getApi()
                val deviceId = DeviceIdManager.getDeviceId()
                api.exchangeTwitterToken(
                    userToken = userToken,
                    tokenSecret = tokenSecret,
                    grant = grant,
                    scenario = scenario,
                    deviceId = deviceId,
                ).unwrap()
            }
        }
    }
}
