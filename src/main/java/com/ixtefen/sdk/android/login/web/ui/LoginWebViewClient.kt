package com.ixtefen.sdk.android.login.web.ui

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.web.model.WebAuthConfig
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError

/**
 * Watches the login page: the page's move to the redirect URI hands that URL to [callback]
 * instead of loading it, and a page that fails to load ends the login.
 */
open class LoginWebViewClient(
    private val webAuthConfig: WebAuthConfig,
    private val callback: Callback,
) : WebViewClient() {

    interface Callback {
        fun onReceivedError(error: MSDKError)

        fun handleRedirectUri(url: String)
    }

    /**
     * The request form of this method calls this one, so both lead here.
     */
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (url == null || !url.startsWith(webAuthConfig.redirectUri)) return false
        callback.handleRedirectUri(url)
        return true
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        if (request?.isForMainFrame == true) {
            callback.onReceivedError(CommonError.NETWORK_EXCEPTION.withCauseMessage(error?.description?.toString()))
        }
    }
}
