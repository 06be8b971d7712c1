/*
 * Declares the form-encoded POST calls for Play Games sign-in on the OAuth host and wraps them in
 * companion functions that return a Result. Each wrapper gets a service from the api getter, makes
 * the call, passes the response to unwrap, and runs the whole call inside runCatchingError.
 * saveToken stores an access token under a recall_id, and retrieveTokens later reads the tokens
 * for that recall_id and app id.
 */
package com.ixtefen.sdk.android.login.pgs.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.deviceId.DeviceIdManager
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.LoginConstants
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.pgs.api.response.RecallTokenResponse
import com.ixtefen.sdk.android.login.pgs.model.RetrieveTokenResponse
import com.ixtefen.sdk.android.login.pgs.model.SaveTokenResponse
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.utils.MetaDataProvider
import kotlinx.coroutines.withContext
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

internal interface PlayGamesApi {

    /**
     * Kotlin evaluates default arguments on each call, so clientId, source and redirectUri read
     * MetaDataProvider and LoginConstants then. Callers pass only the auth code, grant, scenario
     * and device id.
     */
    @FormUrlEncoded
    @POST("/oauth/token/pgs/exchange")
    suspend fun exchangeGooglePlayGamesToken(
        @Field("google_auth_code") authCode: String,
        @Field("client_id") clientId: String = MetaDataProvider.appId,
        @Field("create_grant") grant: Boolean,
        @Field("login_scenario") scenario: String,
        @Field("device_id") deviceId: String,
        @Field("source") source: Int = MetaDataProvider.channelSource,
        @Field("redirect_uri") redirectUri: String = LoginConstants.REDIRECT_URL
    ): Response<AuthTokenResponse>

    /**
     * Fetch the token by recall_id.
     */
    @FormUrlEncoded
    @POST("/oauth/user/recall")
    suspend fun retrieveTokens(
        @Field("recall_id") recallId: String,
        @Field("app_id") appId: String
    ): Response<RetrieveTokenResponse>

    /**
     * Store the access token under the given recall_id.
     */
    @FormUrlEncoded
    @POST("/oauth/user/store")
    suspend fun saveToken(
        @Field("access_token") authToken: String,
        @Field("recall_id") recallId: String
    ): Response<SaveTokenResponse>

    companion object {
        // Because this is a getter with no backing field, each access calls getRetrofit and create
        // again, and no service instance is kept.
        private val api: PlayGamesApi get() = RetrofitFactory.getRetrofit(ApiHostType.OAUTH).create(PlayGamesApi::class.java)

        // The network call runs on MSDKDispatchers.IO, so callers can suspend here from any
        // dispatcher.
        suspend fun saveToken(authToken: String, recallId: String): Result<SaveTokenResponse> = withContext(MSDKDispatchers.IO) {
            runCatchingError {
                api.saveToken(
                    authToken = authToken,
                    recallId = recallId
                ).unwrap()
            }
        }

        // The lambda passed to unwrap takes only the tokens from the body, so callers get a list
        // and not the response wrapper.
        suspend fun retrieveTokens(recallId: String, appId: String): Result<List<RecallTokenResponse>> = withContext(MSDKDispatchers.IO) {
            runCatchingError {
                api.retrieveTokens(
                    recallId = recallId,
                    appId = appId
                ).unwrap { response ->
                    response.tokens
                }
            }
        }

        // Without withContext, this call runs on the caller's dispatcher, unlike the other two
        // wrappers.
        suspend fun exchangeGooglePlayGamesToken(authCode: String, grant: Boolean, scenario: String): Result<AuthTokenResponse> = runCatchingError {
            // The device id is fetched inside runCatchingError, before the request is sent.
            val deviceId = DeviceIdManager.getDeviceId()
            api.exchangeGooglePlayGamesToken(
                authCode = authCode,
                grant = grant,
                scenario = scenario,
                deviceId = deviceId
            ).unwrap()
        }
    }
}
