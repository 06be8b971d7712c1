package com.ixtefen.sdk.android.login

import com.ixtefen.sdk.android.http.ApiHostManager
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.utils.MetaDataProvider

object LoginConstants {
    /**
     * The SDK server's login page of the web logins; the query follows.
     */
    val WEB_AUTH_URL: String get() = "${ApiHostManager.getBaseUrl(ApiHostType.OAUTH)}/oauth/login?"

    /**
     * Where the web logins come back to the app: a scheme of the game's own (its app id), which
     * the login screen accepts in the manifest.
     */
    val REDIRECT_URL: String get() = "ixtefen${MetaDataProvider.appId}://auth"
}
