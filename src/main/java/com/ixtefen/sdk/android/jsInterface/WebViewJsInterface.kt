/*
 * Exposes close and load-failure calls to page JavaScript as msdkWebView. The view work is posted
 * because JavascriptInterface methods run off the main thread.
 */
package com.ixtefen.sdk.android.jsInterface

import android.webkit.JavascriptInterface
import com.ixtefen.sdk.android.webview.InternalWebView

internal class WebViewJsInterface(private val webView: InternalWebView) : JsInterface {

    override val name = "msdkWebView"

    @JavascriptInterface
    fun close(messageId: String, callbackFunctionName: String) {
        webView.post {
            webView.closeWindow()
        }
        // Sent without waiting for the posted close to run.
        JsCallback(webView, callbackFunctionName, messageId).onResult(true)
    }

    @JavascriptInterface
    fun onInitializeFailed() {
        webView.post {
            webView.onFrontEndLoadError()
        }
    }
}
