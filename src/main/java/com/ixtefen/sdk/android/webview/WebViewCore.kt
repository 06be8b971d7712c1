package com.ixtefen.sdk.android.webview

import android.webkit.ValueCallback

/**
 * What runs a page's JavaScript.
 */
interface WebViewCore {
    fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?)
}
