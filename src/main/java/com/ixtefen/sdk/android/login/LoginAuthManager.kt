package com.ixtefen.sdk.android.login

import androidx.appcompat.app.AppCompatActivity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.handler.LoginAuthOwner
import com.ixtefen.sdk.android.login.handler.LoginHandlersFactory
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.storage.LoginSharedPref
import com.ixtefen.sdk.android.model.CommonError

/**
 * Runs a login in its owner's screen: the platform's handler logs in, the token it brings is
 * saved for the login's scenario, and the owner gets the outcome.
 */
class LoginAuthManager<T>(private val owner: T) where T : AppCompatActivity, T : LoginAuthOwner {

    private var handler: LoginAuthHandler? = null

    fun authorize(loginParams: LoginParams) {
        val handler = buildHandler(loginParams) ?: return
        handler.authorize(loginParams)
    }

    /**
     * After the screen is recreated the handler is built again, so that the result of the
     * platform's screen reaches it; the login is not started again.
     */
    fun onRestoreSavedInstanceState(loginParams: LoginParams?) {
        loginParams?.let { buildHandler(it) }
    }

    private fun buildHandler(loginParams: LoginParams): LoginAuthHandler? {
        val handler = LoginHandlersFactory.getAuthHandler(owner, owner, loginParams.platformType)
        if (handler == null) {
            owner.onResult(
                Result.Failure(
                    CommonError.UNSUPPORTED_OPERATION.withCauseMessage("no login for platform ${loginParams.platformType}")
                )
            )
            return null
        }
        handler.loginParams = loginParams
        handler.callback = com.ixtefen.sdk.android.Callback { result ->
            if (result is Result.Success) {
                LoginSharedPref.build(loginParams).saveToken(result.data)
            }
            owner.onResult(result)
        }
        this.handler = handler
        return handler
    }
}
