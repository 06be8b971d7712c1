package com.ixtefen.sdk.android.login.handler

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSession

/**
 * Signs the user out of a platform; true when done.
 */
interface LoginUnAuthHandler {
    suspend fun unAuthorize(): Boolean
}

/**
 * Gets a new SDK token for a session whose token is near its end or refused.
 */
interface LoginTokenRefresher {
    fun refreshToken(session: LoginSession, loginParams: LoginParams, callback: Callback<AuthToken>)
}

/**
 * Holds a platform's own token, the one its login hands to the SDK's server.
 */
interface LoginTokenOwner {
    /**
     * Drops or renews the platform's token, so that it is not sent again as it is.
     */
    fun refreshToken()
}

/**
 * The screen a login runs in: it gives the params and takes the outcome.
 */
interface LoginAuthOwner {
    val loginParams: LoginParams?

    fun onResult(result: Result<AuthToken>)
}
