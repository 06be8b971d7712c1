package com.ixtefen.sdk.android.login.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.InspectTokenRequest
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.toAuthToken
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.utils.MetaDataProvider
import kotlinx.coroutines.withContext
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The server's checks of an SDK token it issued: inspect (is it still good) and refresh (a new
 * one for the refresh token).
 */
internal interface LoginTokenApi {

    @FormUrlEncoded
    @POST("/oauth/token/inspect")
    suspend fun inspectToken(
        @Field("access_token") token: String,
        @Field("open_id") openId: String,
        @Field("sdk_uid") sdkUid: String,
        @Field("version") version: Int,
        @Field("login_scenario") scenario: String,
        @Field("client_id") clientId: String = MetaDataProvider.appId,
    ): Response<AuthTokenResponse>

    @FormUrlEncoded
    @POST("/oauth/token/refresh")
    suspend fun refreshToken(
        @Field("refresh_token") refreshToken: String,
        @Field("login_scenario") scenario: String,
        @Field("grant_type") grantType: String = "refresh_token",
        @Field("client_id") clientId: String = MetaDataProvider.appId,
    ): Response<AuthTokenResponse>

    companion object {
        private val api: LoginTokenApi
            get() = RetrofitFactory.getRetrofit(ApiHostType.OAUTH).create(LoginTokenApi::class.java)

        /**
         * The token as the server has it now. A refusal keeps the server's reason as the cause
         * message of its error (the reason decides whether the token is refreshed).
         */
        suspend fun inspectToken(request: InspectTokenRequest): Result<AuthToken> = withContext(MSDKDispatchers.IO) {
            runCatchingError {
                api.inspectToken(
                    token = request.token,
                    openId = request.openId.orEmpty(),
                    sdkUid = request.sdkUid,
                    version = request.version,
                    scenario = LoginScenario.from(request.loginParams).value,
                ).unwrap()
            }
        }.flatMap { response ->
            val reason = response.error
            if (reason.isNullOrEmpty()) {
                response.toAuthToken(request.loginParams.platformType, LoginError.INVALID_TOKEN)
            } else {
                Result.Failure((TokenErrorReason.toError(reason) ?: LoginError.INVALID_TOKEN).withCauseMessage(reason))
            }
        }

        /**
         * A new token for the same login, made with [token]'s refresh token.
         */
        suspend fun refreshToken(token: AuthToken, scenario: LoginScenario): Result<AuthToken> = withContext(MSDKDispatchers.IO) {
            runCatchingError { api.refreshToken(token.refreshToken, scenario.value).unwrap() }
        }.flatMap { it.toAuthToken(token.loginPlatform, LoginError.INVALID_TOKEN) }
    }
}
