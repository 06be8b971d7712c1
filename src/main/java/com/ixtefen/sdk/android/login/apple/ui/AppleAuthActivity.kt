/*
 * Runs the Apple web login inside the shared LoginWebAuthActivity, with one change: its WebView
 * client watches requested URLs for Apple's consent-cancel page and reports a user cancellation to
 * the activity. All other page handling is left to LoginWebViewClient.
 */
package com.ixtefen.sdk.android.login.apple.ui

import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.ixtefen.sdk.android.login.web.model.WebAuthConfig
import com.ixtefen.sdk.android.login.web.ui.LoginWebAuthActivity
import com.ixtefen.sdk.android.login.web.ui.LoginWebViewClient
import com.ixtefen.sdk.android.model.CommonError

internal class AppleAuthActivity : LoginWebAuthActivity() {

    companion object {
        private const val DEFAULT_APPLE_LOGIN_CANCEL_URL =
            "https://appleid.apple.com/appleauth/auth/oauth/consent/cancel"
    }

    override fun buildWebViewClient(
        webAuthConfig: WebAuthConfig,
        callback: LoginWebViewClient.Callback
    ): LoginWebViewClient {
        return AppleLoginWebViewClient(webAuthConfig, callback)
    }

    /**
     * An inner class so that it can call the enclosing activity's onResult.
     */
    private inner class AppleLoginWebViewClient(
        webAuthConfig: WebAuthConfig,
        callback: LoginWebViewClient.Callback,
    ) : LoginWebViewClient(webAuthConfig, callback) {

        @Deprecated("Deprecated in Java")
        override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
            // Apple's consent cancel page means the user backed out of the login
            if (url?.startsWith(DEFAULT_APPLE_LOGIN_CANCEL_URL) == true) {
                // A prefix match also catches the cancel URL with a query string or a longer path.
                // The request itself is not blocked, because the method still returns super's
                // response afterwards.
                this@AppleAuthActivity.onResult(CommonError.USER_CANCELLED)
            }
            return super.shouldInterceptRequest(view, url)
        }
    }
}
