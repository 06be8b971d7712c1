/*
 * Turns the server's token reply into the SDK's Result type. When error is null or empty,
 * toAuthToken copies the reply's fields into an AuthToken and returns success; otherwise it
 * returns a failure.
 */
package com.ixtefen.sdk.android.login.model

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.api.TokenErrorReason
import com.ixtefen.sdk.android.model.MSDKError
import com.google.gson.annotations.SerializedName

/**
 * The server's answer to a token request: the token, or the reason it refused (error).
 */
class AuthTokenResponse(
    @SerializedName("error") val error: String? = null,
    @SerializedName("access_token") val accessToken: String = "",
    @SerializedName("platform") val platform: Int = 0,
    @SerializedName("expiry_time") val expiryTimeInSeconds: Long = 0,
    @SerializedName("open_id") val openId: String = "",
    @SerializedName("refresh_token") val refreshToken: String = "",
    @SerializedName("refresh_expiry_time") val refreshExpiryTimeInSeconds: Long = 0,
    @SerializedName("primary_platform") val primaryPlatform: Int = 0,
)

internal fun AuthTokenResponse.toAuthToken(
    loginPlatform: Int,
    errorFallback: MSDKError,
): Result<AuthToken> {
    val errorMessage = error
    return if (errorMessage.isNullOrEmpty()) {
        val authToken = AuthToken(
            authToken = accessToken,
            tokenPlatformType = platform,
        )

        with(authToken) {
            // The this@toAuthToken label is needed because AuthToken has properties with the same
            // names, and inside with those unqualified names would resolve to the AuthToken
            // itself.
            this.expiryTimeInSeconds = this@toAuthToken.expiryTimeInSeconds
            this.openId = this@toAuthToken.openId
            this.refreshToken = this@toAuthToken.refreshToken
            this.refreshExpiryTimeInSeconds = this@toAuthToken.refreshExpiryTimeInSeconds
            this.primaryPlatform = this@toAuthToken.primaryPlatform
            // loginPlatform comes from the caller, because the reply carries only platform and
            // primaryPlatform.
            this.loginPlatform = loginPlatform
        }

        Result.Success(authToken)
    } else {
        // If TokenErrorReason.toError returns null for the error string, the caller's
        // errorFallback is reported instead.
        Result.Failure(TokenErrorReason.toError(error) ?: errorFallback)
    }
}
