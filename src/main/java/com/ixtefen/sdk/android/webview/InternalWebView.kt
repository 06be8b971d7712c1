package com.ixtefen.sdk.android.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import com.ixtefen.sdk.android.jsInterface.JsInterfaceRegistry

/**
 * The SDK's web view: JavaScript on, with the interfaces of [JsInterfaceRegistry] as it stands
 * when the view is built; a page's window.close() and a front end that fails to start reach the
 * listeners set here.
 */
@SuppressLint("SetJavaScriptEnabled")
open class InternalWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : WebView(context, attrs), WebViewCore {

    private var onWindowCloseListener: (() -> Unit)? = null
    private var onFrontEndLoadErrorCallback: (() -> Unit)? = null
    private var loadCallback: WebViewLoadCallback? = null
    private var onConsoleMessageListener: ((ConsoleMessage) -> Unit)? = null

    /**
     * True from the start of a page load to its end, as the engine reports them.
     */
    var isLoading = false
        private set

    /**
     * The page's loading progress in percent, as the engine reports it.
     */
    var loadingProgress = 0
        private set

    private val backPressedCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            goBack()
        }
    }

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                loadCallback?.shouldOverrideUrlLoading(view, request.url.toString()) ?: false

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) {
                    loadCallback?.onReceiveError(view, error.errorCode, error.description.toString(), request.url.toString())
                }
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                isLoading = true
            }

            override fun onPageFinished(view: WebView, url: String?) {
                isLoading = false
            }

            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                backPressedCallback.isEnabled = interceptBack && canGoBack()
            }
        }
        webChromeClient = object : WebChromeClient() {
            override fun onCloseWindow(window: WebView?) {
                closeWindow()
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                loadingProgress = newProgress
            }

            // With a listener the line goes to it instead of the engine's own log.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                val listener = onConsoleMessageListener ?: return super.onConsoleMessage(consoleMessage)
                listener(consoleMessage)
                return true
            }
        }
        JsInterfaceRegistry.getJsInterfaces(this).forEach {
            addJavascriptInterface(it, it.name)
        }
    }

    private var interceptBack = false

    /**
     * When on, the activity's back press goes back in the page history while there is one.
     */
    fun interceptBackPressed(intercept: Boolean) {
        interceptBack = intercept
        val activity = context as? ComponentActivity ?: return
        backPressedCallback.remove()
        if (intercept) {
            activity.onBackPressedDispatcher.addCallback(activity, backPressedCallback)
        }
        backPressedCallback.isEnabled = intercept && canGoBack()
    }

    fun setOnWindowCloseListener(listener: () -> Unit) {
        onWindowCloseListener = listener
    }

    fun setOnFrontEndLoadErrorCallback(callback: () -> Unit) {
        onFrontEndLoadErrorCallback = callback
    }

    /**
     * Null stops the page's console lines from reaching a listener.
     */
    fun setOnConsoleMessageListener(listener: ((ConsoleMessage) -> Unit)?) {
        onConsoleMessageListener = listener
    }

    fun setLoadCallback(callback: WebViewLoadCallback) {
        loadCallback = callback
    }

    fun closeWindow() {
        onWindowCloseListener?.invoke()
    }

    fun onFrontEndLoadError() {
        onFrontEndLoadErrorCallback?.invoke()
    }
}
