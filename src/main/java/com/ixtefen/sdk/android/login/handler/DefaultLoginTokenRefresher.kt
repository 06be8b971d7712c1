/*
 * Refreshes a session's SDK token with its refresh token by calling LoginTokenApi.refreshToken, in
 * the scenario the login params carry (NORMAL when they carry none).
 */
package com.ixtefen.sdk.android.login.handler

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.api.LoginTokenApi
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Refreshes with the SDK's own refresh token (the server's refresh request); the callback runs on
 * the main thread, within [scope].
 */
class DefaultLoginTokenRefresher(private val scope: CoroutineScope) : LoginTokenRefresher {

    override fun refreshToken(session: LoginSession, loginParams: LoginParams, callback: Callback<AuthToken>) {
        // With no token there is nothing to refresh: the callback gets INVALID_LOGIN_STATUS at
        // once, on the caller's thread, and no coroutine starts.
        val token = session.token ?: return callback.onResult(Result.Failure(LoginError.INVALID_LOGIN_STATUS))
        scope.launch(Dispatchers.Main.immediate) {
            // LoginTokenApi.refreshToken moves the request to IO itself, so the callback runs back
            // on the main thread.
            callback.onResult(LoginTokenApi.refreshToken(token, LoginScenario.from(loginParams)))
        }
    }
}
