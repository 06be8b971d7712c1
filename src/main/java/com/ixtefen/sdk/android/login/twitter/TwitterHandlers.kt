package com.ixtefen.sdk.android.login.twitter

import com.ixtefen.sdk.android.login.handler.LoginTokenOwner
import com.ixtefen.sdk.android.login.handler.LoginUnAuthHandler
import com.twitter.sdk.android.core.TwitterCore

/**
 * Signs out of Twitter: the saved session is dropped.
 */
internal class TwitterUnAuthHandler : LoginUnAuthHandler {
    override suspend fun unAuthorize(): Boolean {
        TwitterCore.getInstance().sessionManager.clearActiveSession()
        return true
    }
}

/**
 * Twitter's session token: refused tokens are not renewable, so the session is dropped and the
 * next login makes a new one.
 */
internal class TwitterTokenOwner : LoginTokenOwner {
    override fun refreshToken() {
        TwitterCore.getInstance().sessionManager.clearActiveSession()
    }
}
