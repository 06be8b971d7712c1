package com.ixtefen.sdk.android.login

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.storage.LoginSharedPref
import kotlinx.coroutines.withContext

/**
 * The token saved by the last login (LoginSharedPref's file for logins without a scenario), or
 * null when nobody is logged in.
 */
fun getActiveToken(): AuthToken? = LoginSharedPref.build().getToken()

/**
 * [getActiveToken], read off the main thread; INVALID_LOGIN_STATUS when nobody is logged in.
 */
suspend fun obtainActiveToken(): Result<AuthToken> = withContext(MSDKDispatchers.IO) {
    getActiveToken()?.let { Result.Success(it) }
        ?: Result.Failure(LoginError.INVALID_LOGIN_STATUS.withCauseMessage("no saved login token"))
}
