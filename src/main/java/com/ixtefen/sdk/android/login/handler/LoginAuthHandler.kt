package com.ixtefen.sdk.android.login.handler

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams

/**
 * Logs in with one platform; the outcome goes to [callback]. Built while its activity is created,
 * since handlers register for activity results on construction.
 */
abstract class LoginAuthHandler(private val activity: Activity) {

    var callback: Callback<AuthToken>? = null

    /**
     * The params of the login in progress, set before [authorize] is called.
     */
    var loginParams: LoginParams? = null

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
