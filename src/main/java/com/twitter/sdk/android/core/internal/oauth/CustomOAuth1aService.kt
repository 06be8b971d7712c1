package com.twitter.sdk.android.core.internal.oauth

import com.ixtefen.sdk.android.login.LoginConstants
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.core.internal.TwitterApi

/**
 * OAuth 1.0a for the login in a custom tab: Twitter sends the user back to the app's login
 * redirect (which the login screen accepts) instead of Twitter Kit's own callback.
 */
class CustomOAuth1aService(core: TwitterCore, api: TwitterApi) : OAuth1aService(core, api) {

    override fun buildCallbackUrl(authConfig: TwitterAuthConfig): String =
        "${LoginConstants.REDIRECT_URL}/twitter?app=${authConfig.consumerKey}"
}
