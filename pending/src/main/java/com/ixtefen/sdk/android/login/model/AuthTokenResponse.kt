package com.ixtefen.sdk.android.login.model

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.api.TokenErrorReason
import com.ixtefen.sdk.android.model.MSDKError

/**
 * Converts a server token response. A null or empty error yields Success; any other error yields
 * Failure.
 */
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
            this.expiryTimeInSeconds = this@toAuthToken.expiryTimeInSeconds
            this.openId = this@toAuthToken.openId
            this.refreshToken = this@toAuthToken.refreshToken
            this.refreshExpiryTimeInSeconds = this@toAuthToken.refreshExpiryTimeInSeconds
            this.primaryPlatform = this@toAuthToken.primaryPlatform
            // loginPlatform comes from the caller, not from the response.
            this.loginPlatform = loginPlatform
        }

        Result.Success(authToken)
    } else {
        // Error strings that TokenErrorReason does not recognise fall back to errorFallback.
        Result.Failure(TokenErrorReason.toError(error) ?: errorFallback)
    }
}
