package com.twitter.sdk.android.core.identity

import android.app.Activity
import com.ixtefen.sdk.android.Result

/**
 * The auth state of the SDK's Twitter login: starting a flow makes its handler the one that
 * receives the flow's result, in place of any flow left unfinished.
 */
class CustomTwitterAuthState : AuthState() {

    fun <T> authorize(activity: Activity, handler: T): Result<String> where T : AuthHandler, T : AuthorizeLauncher {
        setAuthHandler(handler)
        return handler.launch(activity).also {
            if (it is Result.Failure) endAuthorize()
        }
    }
}
