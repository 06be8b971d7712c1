/*
 * Fixed errors for login and for the saved SDK token, each an MSDKError with a code in the 3xxx
 * range and a short message. Callers hand them out directly or get them from the server's refusal
 * reasons through TokenErrorReason.
 */
package com.ixtefen.sdk.android.login.api

import com.ixtefen.sdk.android.model.MSDKError

/**
 * Errors of login and of the saved login token (codes 3xxx).
 */
object LoginError {
    @JvmField val LOGIN_FAILED = MSDKError(3001, "login failed")
    @JvmField val INVALID_TOKEN = MSDKError(3002, "invalid token")
    @JvmField val ACCESS_TOKEN_EXPIRED = MSDKError(3003, "access token expired")
    @JvmField val ACCESS_TOKEN_EXCHANGE_FAILED = MSDKError(3004, "access token exchange failed")
    /**
     * Given when the server's token answer carries the reason invalid_grant.
     */
    @JvmField val ACCESS_TOKEN_INVALID_GRANT = MSDKError(3005, "access token invalid grant")
    @JvmField val INVALID_LOGIN_STATUS = MSDKError(3006, "invalid login status")
    @JvmField val USER_BANNED = MSDKError(3007, "user banned")
    @JvmField val ACCOUNT_NOT_SWAPPED = MSDKError(3008, "account not swapped")
}
