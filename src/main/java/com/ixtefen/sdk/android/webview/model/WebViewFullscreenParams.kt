package com.ixtefen.sdk.android.webview.model

/**
 * Settings of a fullscreen web view: the system bars it hides, the orientation locked while it is
 * open, and whether the back key (back in the page, else close) and the share button are off.
 */
class WebViewFullscreenParams(
    val zoomByGesture: Boolean,
    val supportCookie: Boolean,
    val systemBarConfig: SystemBarConfig,
    val lockOrientation: Boolean,
    val disableBackButton: Boolean,
    val disableShareButton: Boolean,
) {
    /**
     * How hidden system bars come back: as WindowInsetsControllerCompat's behaviors of those names.
     */
    enum class SystemBarBehavior {
        SHOW_BARS_BY_TOUCH,
        SHOW_BARS_BY_SWIPE,
        SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    class SystemBarConfig(
        val hideStatusBar: Boolean,
        val hideNavigationBar: Boolean,
        val behavior: SystemBarBehavior,
    )
}
