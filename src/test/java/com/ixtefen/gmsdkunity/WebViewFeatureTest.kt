/*
 * Each test starts a server with TestApp.start and a fresh activity, and sets that activity as
 * Unity's current activity. It then clears the bridge's static manager so the next WebViewFeature
 * call builds one for this activity. The tests call WebViewFeature's static methods as the game
 * would, then idle the main looper so any UI work posted by those calls has run. The webView
 * helper reaches the manager's private map of views by id, so assertions can check the real view,
 * its frame and its shadow. Messages meant for the game are taken from GameMessages, which
 * tearDown closes before the server stops.
 */
package com.ixtefen.gmsdkunity

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.WindowInsetsControllerCompat
import com.google.gson.JsonObject
import com.ixtefen.gmsdkunity.features.WebViewFeature
import com.ixtefen.sdk.android.GameMessages
import com.ixtefen.sdk.android.TestApp
import com.ixtefen.sdk.android.webview.InternalWebView
import com.ixtefen.stubs.server.StubServer
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import kotlin.concurrent.thread

/**
 * The game's web view API as Unity calls it. Robolectric's WebView runs no page: what the engine
 * would report (history, loading, console lines, a script's value, a page's calls) is handed in
 * through its hooks, and the messages the game gets are read from the Unity stand-in's output.
 */
@RunWith(RobolectricTestRunner::class)
class WebViewFeatureTest {

    private lateinit var server: StubServer
    private lateinit var activity: Activity
    private lateinit var messages: GameMessages

    @Before
    fun setUp() {
        server = TestApp.start()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // This must be set before any WebViewFeature call; with it null, both open calls return
        // -2, as the last-but-five test checks.
        UnityPlayer.currentActivity = activity
        // the bridge makes its manager once, with the activity of that time; each test has its own
        WebViewFeature::class.java.getDeclaredField("webViewManager").apply { isAccessible = true }.set(null, null)
        messages = GameMessages()
    }

    @After
    fun tearDown() {
        messages.close()
        server.stop()
    }

    /**
     * Messages are keyed by the enum's name, which is the type string the game side receives.
     */
    private fun message(type: MsgType): JsonObject =
        messages.take(type.name)

    /**
     * Runs every task queued on the main looper, so views added or changed by posted work exist
     * before a check reads them.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The rect is given as fractions of the window: x 0.25, y 0.5, width 0.5, height 0.25. Of the
     * booleans, the third is passed as deferred and the last as centered. The returned value is
     * the id that every other WebViewFeature call takes.
     */
    private fun open(url: String, centered: Boolean = false, deferred: Boolean = false): Int =
        WebViewFeature.openWebView(url, 0.25F, 0.5F, 0.5F, 0.25F, false, true, deferred, false, centered).also { idle() }

    /**
     * Reads the manager, then its private webViews map, by reflection. An id with no view gives
     * null, and casting that to InternalWebView throws, so pass only ids returned by an open call.
     */
    private fun webView(id: Int): InternalWebView {
        val manager = WebViewFeature::class.java.getDeclaredField("webViewManager").apply { isAccessible = true }.get(null)
        val views = manager.javaClass.getDeclaredField("webViews").apply { isAccessible = true }.get(manager) as Map<*, *>
        return views[id] as InternalWebView
    }

    /**
     * This container holds the rect in its layout params. Its later children are the share button
     * or the error notice.
     */
    private val InternalWebView.frame get() = parent as ViewGroup

    private fun console(id: Int, text: String) = webView(id).webChromeClient!!
        .onConsoleMessage(ConsoleMessage(text, "https://a.example/app.js", 7, ConsoleMessage.MessageLevel.ERROR))

    /**
     * Sends a full press, down then up, through the activity, so whichever of the two events the
     * view handles is delivered.
     */
    private fun back() = activity.run {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun openWebViewPlacesEachViewAtItsRectUnderItsOwnId() {
        val first = open("https://a.example/1")
        val second = open("https://a.example/2", centered = true, deferred = true)
        // Each open gets its own id, even when the second view differs in centering and display.
        assertNotEquals(first, second)
        // the window is 640x940 px at density 2 (320x470 dp): a quarter in from the left, the
        // bottom half way up, half as wide and a quarter as high
        val rect = webView(first).frame.layoutParams as FrameLayout.LayoutParams
        // Worked: left 0.25×640=160, width 0.5×640=320, height 0.25×940=235, and top
        // 940−0.5×940−235=235.
        assertEquals(listOf(160, 235, 320, 235), listOf(rect.leftMargin, rect.topMargin, rect.width, rect.height))
        val centered = webView(second).frame.layoutParams as FrameLayout.LayoutParams
        // Centered, the view keeps its rect's size, and gravity places it rather than the margins.
        assertEquals(listOf(Gravity.CENTER, 320, 235), listOf(centered.gravity, centered.width, centered.height))
        assertEquals("https://a.example/2", WebViewFeature.getLoadUrl(second))
        // deferred display: hidden until the game shows it
        assertEquals(listOf(true, false), listOf(WebViewFeature.isShowing(first), WebViewFeature.isShowing(second)))
        WebViewFeature.show(second)
        assertTrue(WebViewFeature.isShowing(second))
    }

    @Test
    fun queriesAndNavigationAnswerFromTheirOwnView() {
        val a = open("https://a.example/a")
        val b = open("https://a.example/b")
        // the page of a goes on to a2 and is loading it
        val viewA = webView(a)
        shadowOf(viewA).pushEntryToHistory("https://a.example/a")
        shadowOf(viewA).pushEntryToHistory("https://a.example/a2")
        // These are the engine's own hooks. Only a is told it started a page and is 30 percent
        // loaded, so b keeps false and 0.
        viewA.webViewClient.onPageStarted(viewA, "https://a.example/a2", null)
        viewA.webChromeClient!!.onProgressChanged(viewA, 30)
        assertEquals(listOf(true, false), listOf(WebViewFeature.isLoading(a), WebViewFeature.isLoading(b)))
        assertEquals(listOf(30F, 0F), listOf(WebViewFeature.getLoadingProgressPercentage(a), WebViewFeature.getLoadingProgressPercentage(b)))
        assertEquals(listOf(true, false), listOf(WebViewFeature.canGoBackward(a), WebViewFeature.canGoBackward(b)))
        // Going back moves the shadow's history index, so the URL read next is the earlier entry.
        WebViewFeature.goBackward(a)
        assertEquals("https://a.example/a", WebViewFeature.getLoadUrl(a))
        assertEquals(listOf(true, false), listOf(WebViewFeature.canGoForward(a), WebViewFeature.canGoForward(b)))
        WebViewFeature.goForward(a)
        assertEquals(listOf("https://a.example/a2", "https://a.example/b"), listOf(WebViewFeature.getLoadUrl(a), WebViewFeature.getLoadUrl(b)))
        WebViewFeature.reload(b)
        // Reloads are counted per view: reloading b leaves a's count at 0.
        assertEquals(listOf(0, 1), listOf(shadowOf(viewA).reloadInvocations, shadowOf(webView(b)).reloadInvocations))
        WebViewFeature.hide(a)
        assertEquals(listOf(false, true), listOf(WebViewFeature.isShowing(a), WebViewFeature.isShowing(b)))
        // an id no view has finds nothing
        listOf(WebViewFeature::goBackward, WebViewFeature::reload, WebViewFeature::show, WebViewFeature::close).forEach { it(9) }
        // Every query on an unknown id falls back to false, an empty string or 0.
        assertEquals(listOf<Any>(false, false, false, false, "", "", 0F), listOf(
            WebViewFeature.canGoBackward(9), WebViewFeature.canGoForward(9), WebViewFeature.isLoading(9),
            WebViewFeature.isShowing(9), WebViewFeature.getLoadUrl(9), WebViewFeature.getUserAgent(9),
            WebViewFeature.getLoadingProgressPercentage(9)
        ))
    }

    @Test
    fun userAgentIsSetAndReadBackPerView() {
        val a = open("https://a.example/a")
        val b = open("https://a.example/b")
        WebViewFeature.setUserAgent(a, "Game/1.0")
        assertEquals("Game/1.0", WebViewFeature.getUserAgent(a))
        assertNotEquals("Game/1.0", WebViewFeature.getUserAgent(b))
    }

    @Test
    fun queriesFromTheGameThreadWaitForTheUiThread() {
        val id = open("https://a.example/a")
        var url: String? = null
        // The query runs off the main thread, so it can only return once main-thread work runs.
        // TestApp.awaitMain waits until url is set.
        thread { url = WebViewFeature.getLoadUrl(id) }
        assertEquals("https://a.example/a", TestApp.awaitMain { url })
    }

    @Test
    fun captureScreenshotSendsThePathOfAPng() {
        val id = open("https://a.example/a")
        WebViewFeature.captureScreenshot(id)
        val file = File(message(MsgType.OnCaptureScreenshotCompletion)["filePath"].asString)
        val png = BitmapFactory.decodeFile(file.path)
        // Without the xhdpi qualifier, the window is 320x470 px. The view is therefore 0.5×320=160
        // wide and 0.25×470=117.5, shown as 118, high.
        assertEquals(listOf(160, 118), listOf(png.width, png.height))
        // A PNG file begins with one signature byte and then the ASCII letters PNG.
        assertEquals("PNG", String(file.readBytes(), 1, 3))
        WebViewFeature.captureScreenshot(9)
        val failure = message(MsgType.OnCaptureScreenshotCompletion)
        // An unknown id gives code 1001 and no filePath key.
        assertEquals(1001, failure["code"].asInt)
        assertNull(failure["filePath"])
    }

    @Test
    fun closeAndCloseAllLeaveNoneOfTheirViewsShowing() {
        val ids = listOf(open("https://a.example/a"), open("https://a.example/b"))
        val full = WebViewFeature.openWebViewFullScreen("https://a.example/c", false, true, false, false, 0, true, false, false)
        val views = (ids + full).map { webView(it) }
        WebViewFeature.close(ids[0])
        assertEquals(listOf(false, true, true), (ids + full).map { WebViewFeature.isShowing(it) })
        WebViewFeature.closeAll()
        assertEquals(listOf(false, false, false), (ids + full).map { WebViewFeature.isShowing(it) })
        // Each view is gone from its frame's parent and has been destroyed, whether it was closed
        // on its own or by closeAll.
        assertTrue(views.all { it.parent?.parent == null && shadowOf(it).wasDestroyCalled() })
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun fullscreenViewHasItsWindowSettingsBackKeyAndShareButton() {
        // The integer 2 picks the third SystemBarBehavior entry, SHOW_TRANSIENT_BARS_BY_SWIPE,
        // which is asserted below.
        val id = WebViewFeature.openWebViewFullScreen("https://a.example/a", false, true, true, true, 2, true, false, false)
        val frame = webView(id).frame
        // The window settings are checked only after the queued work has run.
        idle()
        // -1 is MATCH_PARENT, so the frame fills its parent both ways.
        assertEquals(listOf(-1, -1), listOf(frame.layoutParams.width, frame.layoutParams.height))
        val controller = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, controller.systemBarsBehavior)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.requestedOrientation)
        // the share button shares the page's address
        frame.getChildAt(1).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        // The chooser wraps the send intent, whose text is the page's URL.
        assertEquals("https://a.example/a", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        // back goes back in the page, then closes the view and gives the window back
        shadowOf(webView(id)).pushEntryToHistory("https://a.example/a")
        shadowOf(webView(id)).pushEntryToHistory("https://a.example/a2")
        // With two history entries, the first back returns to the first page. The second back
        // finds no history and closes the view.
        back()
        assertEquals("https://a.example/a", WebViewFeature.getLoadUrl(id))
        back()
        assertFalse(WebViewFeature.isShowing(id))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE, controller.systemBarsBehavior)
        // with back and share off, the key leaves the view open and there is no button
        val plain = WebViewFeature.openWebViewFullScreen("https://a.example/b", false, true, false, false, 0, false, true, true)
        idle()
        back()
        // The key neither closes the view nor finishes the activity.
        assertTrue(WebViewFeature.isShowing(plain) && !activity.isFinishing)
        // The frame holds only the web view: no share button.
        assertEquals(1, webView(plain).frame.childCount)
    }

    @Test
    fun openCustomTabsSendsItsResult() {
        WebViewFeature.openCustomTabs("https://a.example/help")
        // Code 0 means the intent was started.
        assertEquals(0, message(MsgType.OnOpenCustomTabsCompletion)["code"].asInt)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "https://a.example/help"), listOf(intent.action, intent.dataString))
        // no browser here: nothing supports custom tabs, and where no activity takes the link
        // the game hears that none could start
        assertFalse(WebViewFeature.supportCustomTabs())
        // With this on, Robolectric throws ActivityNotFoundException when no activity resolves an
        // intent, which the feature reports as 2001.
        shadowOf(activity.application).checkActivities(true)
        WebViewFeature.openCustomTabs("https://a.example/help")
        assertEquals(2001, message(MsgType.OnOpenCustomTabsCompletion)["code"].asInt)
    }

    @Test
    fun openWithoutGameActivityReturnsMinusTwo() {
        UnityPlayer.currentActivity = null
        assertEquals(-2, WebViewFeature.openWebView("https://a.example/a", 0F, 0F, 1F, 1F, false, true, false, false, false))
        assertEquals(-2, WebViewFeature.openWebViewFullScreen("https://a.example/a", false, true, false, false, 0, false, false, false))
    }

    @Test
    fun consoleLinesReachTheGameWhileForwarded() {
        val id = open("https://a.example/a")
        val other = open("https://a.example/b")
        WebViewFeature.setLogListener(id, true)
        // True means the line was handled and forwarded, not left to the engine's log.
        assertTrue(console(id, "boom"))
        val log = message(MsgType.OnReceiveWebViewLog)
        assertEquals(listOf(id, 7), listOf(log["webViewID"].asInt, log["lineNumber"].asInt))
        // The messages field is a JSON array that holds the console text.
        assertEquals(listOf("ERROR", "https://a.example/app.js", "[\"boom\"]"), listOf(log["type"].asString, log["source"].asString, log["messages"].toString()))
        // another view's lines, and this view's once forwarding is off, stay with the engine
        assertFalse(console(other, "elsewhere"))
        WebViewFeature.setLogListener(id, false)
        assertFalse(console(id, "quiet"))
        // Idling first shows that no message from the unforwarded lines arrives late.
        idle()
        assertTrue(messages.sent.isEmpty())
    }

    @Test
    fun pageMessagesReachTheGameThroughTheRegisteredHandler() {
        // The handler is registered before the view opens, since the check reads the interface on
        // a view made afterwards.
        WebViewFeature.registerJavaScriptHandler("bridge")
        val id = open("https://a.example/a")
        val handler = shadowOf(webView(id)).getJavascriptInterface("bridge")
        // postMessage takes five Strings: handler name, message id, action, callback name and
        // data. The game gets them under the keys listed below.
        handler.javaClass.getMethod("postMessage", *Array(5) { String::class.java }).apply { isAccessible = true }
            .invoke(handler, "bridge", "m-1", "buy", "onBuy", "sword")
        val message = message(MsgType.OnJavaScriptPostMessage)
        assertEquals(listOf("bridge", "m-1", "buy", "onBuy", "sword"),
            listOf("handlerName", "messageId", "action", "callbackName", "data").map { message[it].asString })
        // views opened after unregistering no longer have it; the SDK's own interface stays
        WebViewFeature.unregisterJavaScriptHandler("bridge")
        val later = open("https://a.example/b")
        assertNull(shadowOf(webView(later)).getJavascriptInterface("bridge"))
        // The SDK's own interface is added whatever handlers are registered.
        assertNotNull(shadowOf(webView(later)).getJavascriptInterface("msdkWebView"))
    }

    @Test
    fun scriptValueReachesTheGameWithTheViewId() {
        // A first view is opened so the second has a different id, and the result must carry the
        // right one.
        open("https://a.example/a")
        val id = open("https://a.example/b")
        WebViewFeature.runJavaScript(id, "document.title")
        val shadow = shadowOf(webView(id))
        assertEquals("document.title", shadow.lastEvaluatedJavascript)
        // The engine hands back a JSON-encoded string, and the game receives it unparsed.
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("\"Shop\"")
        val result = message(MsgType.OnRunJavascriptCompletion)
        assertEquals(listOf(id, 0), listOf(result["webViewID"].asInt, result["code"].asInt))
        assertEquals("\"Shop\"", result["message"].asString)
        // An unknown id answers at once with code 1001.
        WebViewFeature.runJavaScript(9, "1")
        assertEquals(1001, message(MsgType.OnRunJavascriptCompletion)["code"].asInt)
    }

    @Test
    fun thePagesOwnCloseAndInitializeFailureWorkInTheseViews() {
        val id = open("https://a.example/a")
        val page = shadowOf(webView(id)).getJavascriptInterface("msdkWebView")
        // a front end that fails to start: a notice over the page, which reloads it when tapped
        page.javaClass.getMethod("onInitializeFailed").invoke(page)
        // The notice is added by posted work, so it appears only after idling.
        idle()
        val frame = webView(id).frame
        // The notice sits just above the web view in the frame, at index 1.
        val notice = frame.getChildAt(1) as TextView
        assertEquals(View.VISIBLE, notice.visibility)
        notice.performClick()
        // A tap removes the notice, which brings the frame back to one child, and reloads the page
        // once.
        assertEquals(listOf(1, 1), listOf(frame.childCount, shadowOf(webView(id)).reloadInvocations))
        // the page closes its view, and its callback is told
        page.javaClass.getMethod("close", String::class.java, String::class.java).invoke(page, "m-1", "onClosed")
        // The page's callback gets its message id and true before the view goes away.
        assertTrue(shadowOf(webView(id)).lastEvaluatedJavascript.contains("onClosed('m-1', true)"))
        // Hiding the view happens in posted work, so idle before checking isShowing.
        idle()
        assertFalse(WebViewFeature.isShowing(id))
    }
}
