package com.ixtefen.sdk.android.jsInterface

import com.ixtefen.sdk.android.webview.InternalWebView

/**
 * The SDK itself, as the pages of its web views see it.
 */
internal class MSDKJsInterface(private val webView: InternalWebView) : JsInterface {

    override val name = "msdk"
}
