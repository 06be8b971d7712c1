/*
 * Handles web OAuth login by showing TwitterWebLoginFragment. Like the SSO handler, it prefers a
 * callback set through setTwitterCallback over the inherited one.
 */
package com.twitter.sdk.android.core.identity

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterSession

class CustomTwitterOAuthHandler : OAuthHandler, AuthorizeLauncher {

    constructor(
        authConfig: TwitterAuthConfig,
    ) : super(
        authConfig,
        null,
        authConfig.requestCode,
    )

    private var callback: Callback<TwitterSession>? = null

    override fun setTwitterCallback(callback: Callback<TwitterSession>) {
        this.callback = callback
    }

    /**
     * Uses the superclass callback until setTwitterCallback is called.
     */
    override fun getCallback(): Callback<TwitterSession> = callback ?: super.getCallback()

    override fun launch(activity: Activity): Result<String> {
        // The fragment's show result is handed straight back to the shared auth state.
        return TwitterWebLoginFragment.show(activity, authConfig)
    }
}
