package com.ixtefen.sdk.android.login.handler

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.storage.LoginSharedPref

/**
 * Logs in with one platform, in a screen that is a [LoginAuthOwner]: the screen gives the login's
 * params and takes the outcome, through [callback], after a token has been saved for the login's
 * scenario. Every handler built in that screen (also one a handler hands over to) reports there.
 * Built while the screen is created, since handlers register for activity results on
 * construction.
 */
abstract class LoginAuthHandler(private val activity: Activity) {

    private val owner: LoginAuthOwner? get() = activity as? LoginAuthOwner

    val loginParams: LoginParams? get() = owner?.loginParams

    val callback: Callback<AuthToken>? = owner?.let { owner ->
        Callback { result ->
            if (result is Result.Success) {
                LoginSharedPref.build(owner.loginParams).saveToken(result.data)
            }
            owner.onResult(result)
        }
    }

    abstract fun authorize(loginParams: LoginParams)

    /**
     * The server refused the platform's token: the platform's token owner renews it, so the next
     * login does not send the same one again.
     */
    fun refreshToken() {
        val platformType = loginParams?.platformType ?: return
        LoginHandlersFactory.getTokenOwner(activity, platformType)?.refreshToken()
    }
}
