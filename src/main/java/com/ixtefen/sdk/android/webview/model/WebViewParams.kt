package com.ixtefen.sdk.android.webview.model

/**
 * Settings of a web view opened at a rect. With [deferredDisplay] the view opens hidden and shows
 * when the game shows it; with [autoPlayMedia] media plays without a user gesture.
 */
class WebViewParams(
    val zoomByGesture: Boolean,
    val supportCookie: Boolean,
    val deferredDisplay: Boolean,
    val autoPlayMedia: Boolean,
)
