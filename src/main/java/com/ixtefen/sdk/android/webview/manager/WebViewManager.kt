package com.ixtefen.sdk.android.webview.manager

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.ConsoleMessage
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.drawToBitmap
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.R
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKThreadPools
import com.ixtefen.sdk.android.exts.setZoomByGesture
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CenterDisplayRect
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.DisplayRect
import com.ixtefen.sdk.android.model.LogMessage
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.utils.CookieManagerCompat
import com.ixtefen.sdk.android.webview.CustomTabsManager
import com.ixtefen.sdk.android.webview.InternalWebView
import com.ixtefen.sdk.android.webview.WebViewLoadCallback
import com.ixtefen.sdk.android.webview.model.WebViewFullscreenParams
import com.ixtefen.sdk.android.webview.model.WebViewParams
import com.ixtefen.sdk.android.webview.ui.WebViewErrorUI
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt

/**
 * The web views opened over the activity's window, each under its own id (from 1). Every call
 * that takes an id acts on that view only; an id no open view has finds nothing: false, empty, 0,
 * nothing done, or a failure for the calls that answer through a callback.
 */
class WebViewManager(private val activity: Activity) {

    fun interface LogListener {
        fun onLog(logMessage: LogMessage)
    }

    private val nextId = AtomicInteger()
    private val webViews = ConcurrentHashMap<Int, InternalWebView>()

    /**
     * What a fullscreen view changed on the window, put back when it closes.
     */
    private val restoreActions = mutableMapOf<Int, () -> Unit>()

    private val decorView get() = activity.window.decorView as ViewGroup

    /**
     * Each view sits in its own frame, which is what shows, hides and closes.
     */
    private val InternalWebView.frame get() = parent as View

    fun open(url: String, rect: DisplayRect, params: WebViewParams): Int {
        val webView = createWebView(params.zoomByGesture, params.supportCookie)
        webView.settings.mediaPlaybackRequiresUserGesture = !params.autoPlayMedia
        val frame = FrameLayout(activity)
        frame.addView(webView, MATCH_PARENT, MATCH_PARENT)
        if (params.deferredDisplay) {
            frame.visibility = View.INVISIBLE
        }
        val density = activity.resources.displayMetrics.density
        val layoutParams = FrameLayout.LayoutParams((rect.width * density).roundToInt(), (rect.height * density).roundToInt())
        if (rect is CenterDisplayRect) {
            layoutParams.gravity = Gravity.CENTER
        } else {
            layoutParams.gravity = Gravity.TOP or Gravity.START
            layoutParams.leftMargin = (rect.x * density).roundToInt()
            layoutParams.topMargin = (rect.y * density).roundToInt()
        }
        return add(url, webView, frame, layoutParams)
    }

    fun openFullscreen(url: String, params: WebViewFullscreenParams): Int {
        val webView = createWebView(params.zoomByGesture, params.supportCookie)
        var id = 0
        val frame = object : FrameLayout(activity) {
            // The back key goes back in the page, or closes the view when the page has no
            // history. Switched off, the key is still taken, so it does not reach the game either.
            override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                if (event.keyCode != KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event)
                if (event.action == KeyEvent.ACTION_UP && !params.disableBackButton) {
                    if (webView.canGoBack()) webView.goBack() else close(id)
                }
                return true
            }
        }
        frame.fitsSystemWindows = true
        frame.addView(webView, MATCH_PARENT, MATCH_PARENT)
        if (!params.disableShareButton) {
            val shareButton = ImageButton(activity).apply {
                setImageResource(android.R.drawable.ic_menu_share)
                setOnClickListener { share(webView.url.orEmpty()) }
            }
            frame.addView(shareButton, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END))
        }
        id = add(url, webView, frame, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // The frame takes the focus (the page takes it when touched), so keys come through it.
        frame.isFocusableInTouchMode = true
        frame.requestFocus()
        restoreActions[id] = applyWindowSettings(params)
        return id
    }

    private fun createWebView(zoomByGesture: Boolean, supportCookie: Boolean) = InternalWebView(activity).apply {
        setZoomByGesture(zoomByGesture)
        CookieManagerCompat.acceptCookie(supportCookie)
        CookieManagerCompat.acceptThirdPartyCookies(this, supportCookie)
    }

    private fun add(url: String, webView: InternalWebView, frame: View, layoutParams: FrameLayout.LayoutParams): Int {
        val id = nextId.incrementAndGet()
        val errorUI = WebViewErrorUI(activity, webView)
        webView.setOnWindowCloseListener { close(id) }
        webView.setOnFrontEndLoadErrorCallback { errorUI.show() }
        webView.setLoadCallback(object : WebViewLoadCallback {
            override fun onReceiveError(webView: WebView, errorCode: Int, description: String, failingUrl: String) = errorUI.show()

            override fun shouldOverrideUrlLoading(webView: WebView, url: String) = false
        })
        decorView.addView(frame, layoutParams)
        webViews[id] = webView
        webView.loadUrl(url)
        return id
    }

    /**
     * Hides the system bars, sets how they come back and locks the orientation, as asked; the
     * action returned puts back what was there before.
     */
    private fun applyWindowSettings(params: WebViewFullscreenParams): () -> Unit {
        val controller = WindowInsetsControllerCompat(activity.window, decorView)
        val bars = params.systemBarConfig
        val hiddenTypes = (if (bars.hideStatusBar) WindowInsetsCompat.Type.statusBars() else 0) or
            (if (bars.hideNavigationBar) WindowInsetsCompat.Type.navigationBars() else 0)
        val behavior = controller.systemBarsBehavior
        val orientation = activity.requestedOrientation
        @Suppress("DEPRECATION")
        controller.systemBarsBehavior = when (bars.behavior) {
            WebViewFullscreenParams.SystemBarBehavior.SHOW_BARS_BY_TOUCH -> WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_TOUCH
            WebViewFullscreenParams.SystemBarBehavior.SHOW_BARS_BY_SWIPE -> WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE
            WebViewFullscreenParams.SystemBarBehavior.SHOW_TRANSIENT_BARS_BY_SWIPE -> WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        controller.hide(hiddenTypes)
        if (params.lockOrientation) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        }
        return {
            controller.show(hiddenTypes)
            controller.systemBarsBehavior = behavior
            activity.requestedOrientation = orientation
        }
    }

    private fun share(url: String) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_sheet_title)))
    }

    fun supportCustomTabs(): Boolean = CustomTabsManager.isSupport(activity)

    fun openCustomTabs(url: String): Result<String> = CustomTabsManager(activity).open(url, intent = null)

    /**
     * While [forward] is on, each console line of the view's page goes to the listener; off, none
     * does.
     */
    fun setLogListener(id: Int, forward: Boolean, listener: LogListener) {
        activity.runOnUiThread {
            webViews[id]?.setOnConsoleMessageListener(if (forward) { message -> listener.onLog(message.toLogMessage()) } else null)
        }
    }

    private fun ConsoleMessage.toLogMessage() = LogMessage(
        message = message().orEmpty(),
        severity = when (messageLevel()) {
            ConsoleMessage.MessageLevel.ERROR -> LogMessage.Severity.ERROR
            ConsoleMessage.MessageLevel.WARNING -> LogMessage.Severity.WARNING
            ConsoleMessage.MessageLevel.DEBUG -> LogMessage.Severity.DEBUG
            else -> LogMessage.Severity.INFO
        },
        lineNumber = lineNumber(),
        source = sourceId().orEmpty()
    )

    fun close(id: Int) {
        val webView = webViews.remove(id) ?: return
        decorView.removeView(webView.frame)
        restoreActions.remove(id)?.invoke()
        webView.destroy()
    }

    fun closeAll() {
        webViews.keys.toList().forEach { close(it) }
    }

    fun canGoBack(id: Int): Boolean = query(id, false) { it.canGoBack() }

    fun canGoForward(id: Int): Boolean = query(id, false) { it.canGoForward() }

    fun goBack(id: Int) {
        webViews[id]?.goBack()
    }

    fun goForward(id: Int) {
        webViews[id]?.goForward()
    }

    fun clearCookies() {
        CookieManagerCompat.removeAllCookies()
        CookieManagerCompat.sync()
    }

    /**
     * The cache is shared by every web view of the app, so any view clears it, even with none open.
     */
    fun clearCaches() {
        WebView(activity).apply { clearCache(true) }.destroy()
    }

    fun setUserAgent(id: Int, userAgent: String) {
        webViews[id]?.settings?.userAgentString = userAgent
    }

    fun getUserAgent(id: Int): String = query(id, "") { it.settings.userAgentString }

    fun getLoadingProgressPercentage(id: Int): Int = query(id, 0) { it.loadingProgress }

    fun getLoadUrl(id: Int): String = query(id, "") { it.url }

    fun reload(id: Int) {
        webViews[id]?.reload()
    }

    fun isLoading(id: Int): Boolean = query(id, false) { it.isLoading }

    fun isShowing(id: Int): Boolean = query(id, false) { it.frame.isShown }

    fun show(id: Int) {
        webViews[id]?.frame?.visibility = View.VISIBLE
    }

    fun hide(id: Int) {
        webViews[id]?.frame?.visibility = View.INVISIBLE
    }

    /**
     * The view's pixels as they are drawn now (its frame, so with what lies over the page),
     * written to a PNG file in the cache; the callback gets the file's path (on a background
     * thread).
     */
    fun captureScreenshot(id: Int, callback: Callback<String>) {
        activity.runOnUiThread {
            val bitmap = runCatchingError { webViews[id]?.frame?.drawToBitmap() ?: throw noWebView(id) }
            MSDKThreadPools.default.execute {
                callback.onResult(bitmap.flatMap { runCatchingError { saveAsPng(id, it) } })
            }
        }
    }

    private fun saveAsPng(id: Int, bitmap: Bitmap): String {
        val file = File(activity.cacheDir, "webview_${id}_${System.currentTimeMillis()}.png")
        file.outputStream().use {
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) { "the screenshot could not be written" }
        }
        return file.absolutePath
    }

    /**
     * The callback gets the script's value as the engine gives it (JSON).
     */
    fun runJavascript(id: Int, code: String, callback: Callback<String>) {
        activity.runOnUiThread {
            val webView = webViews[id] ?: return@runOnUiThread callback.onResult(Result.Failure(noWebView(id)))
            webView.evaluateJavascript(code) { callback.onResult(Result.Success(it)) }
        }
    }

    private fun noWebView(id: Int) = CommonError.INVALID_PARAMETERS.withCauseMessage("no web view with id $id")

    /**
     * Web views answer only on the UI thread, while the game asks from its own: there the call
     * waits for the UI thread's answer.
     */
    private fun <T> query(id: Int, none: T, block: (InternalWebView) -> T?): T {
        val answer = Callable { webViews[id]?.let(block) ?: none }
        if (Looper.myLooper() == Looper.getMainLooper()) return answer.call()
        return FutureTask(answer).also { activity.runOnUiThread(it) }.get()
    }
}
