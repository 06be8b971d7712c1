package com.ixtefen.sdk.android.webview

import android.webkit.WebView

/**
 * Hears how an [InternalWebView]'s page loads.
 */
interface WebViewLoadCallback {
    fun onReceiveError(webView: WebView, errorCode: Int, description: String, failingUrl: String)

    /**
     * True when the callback takes the navigation, so the view does not load it.
     */
    fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean
}
