package com.ixtefen.sdk.android.login.api

import com.ixtefen.sdk.android.model.MSDKError

/**
 * The reasons the SDK's server gives (the "error" of a token answer) for a token it refuses.
 */
enum class TokenErrorReason(private val reason: String, private val error: MSDKError) {
    INVALID_GRANT("invalid_grant", LoginError.ACCESS_TOKEN_INVALID_GRANT),
    ERROR_TOKEN("error_token", LoginError.INVALID_TOKEN),
    ERROR_TOKEN_SESSION("error_token_session", LoginError.INVALID_LOGIN_STATUS),
    ERROR_TOKEN_EXPIRED("error_token_expired", LoginError.ACCESS_TOKEN_EXPIRED),
    ERROR_USER_BANNED("error_user_banned", LoginError.USER_BANNED);

    companion object {
        /**
         * The error of a reason; null for none or one not listed.
         */
        fun toError(reason: String?): MSDKError? = entries.firstOrNull { it.reason == reason }?.error
    }
}
