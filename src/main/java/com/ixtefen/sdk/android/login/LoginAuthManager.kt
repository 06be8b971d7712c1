package com.ixtefen.sdk.android.login

import androidx.appcompat.app.AppCompatActivity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.handler.LoginAuthOwner
import com.ixtefen.sdk.android.login.handler.LoginHandlersFactory
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.model.CommonError

/**
 * Runs a login in its owner's screen with the platform's handler, which reports to the owner.
 */
class LoginAuthManager<T>(private val owner: T) where T : AppCompatActivity, T : LoginAuthOwner {

    private var handler: LoginAuthHandler? = null

    fun authorize(loginParams: LoginParams) {
        buildHandler(loginParams)?.authorize(loginParams)
    }

    /**
     * After the screen is recreated the handler is built again, so that the result of the
     * platform's screen reaches it; the login is not started again.
     */
    fun onRestoreSavedInstanceState(loginParams: LoginParams?) {
        loginParams?.let { buildHandler(it) }
    }

    private fun buildHandler(loginParams: LoginParams): LoginAuthHandler? {
        handler = LoginHandlersFactory.getAuthHandler(owner, owner, loginParams.platformType)
        if (handler == null) {
            owner.onResult(
                Result.Failure(
                    CommonError.UNSUPPORTED_OPERATION.withCauseMessage("no login for platform ${loginParams.platformType}")
                )
            )
        }
        return handler
    }
}
