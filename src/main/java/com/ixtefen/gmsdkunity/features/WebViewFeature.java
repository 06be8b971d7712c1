/*
 * Connects game calls to one shared WebViewManager, created lazily from the game activity, for
 * inline and fullscreen web views, Custom Tabs, navigation, cookies, caches, screenshots,
 * JavaScript execution, console logs and messages from JavaScript to the game. Calls that change a
 * view are posted to the UI thread. The two open methods block their caller on a CountDownLatch
 * until the UI thread returns the new view id, and they return -2 if there is no activity or the
 * wait is interrupted. Results that arrive later are sent to the game as result objects tagged
 * with a MsgType. Named JavaScript handlers are tracked in two static maps keyed by handler name,
 * so register and unregister must use the same name.
 */
package com.ixtefen.gmsdkunity.features;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.ixtefen.gmsdkunity.MsgType;
import com.ixtefen.gmsdkunity.SdkUnity;
import com.ixtefen.gmsdkunity.model.BaseResult;
import com.ixtefen.sdk.android.Result;
import com.ixtefen.sdk.android.jsInterface.JsInterface;
import com.ixtefen.sdk.android.jsInterface.JsInterfaceRegistry;
import com.ixtefen.sdk.android.model.CenterDisplayRect;
import com.ixtefen.sdk.android.model.DisplayRect;
import com.ixtefen.sdk.android.webview.InternalWebView;
import com.ixtefen.sdk.android.webview.manager.WebViewManager;
import com.ixtefen.sdk.android.webview.model.WebViewFullscreenParams;
import com.ixtefen.sdk.android.webview.model.WebViewParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class WebViewFeature {

    /**
     * A single manager serves every web view id that this class hands out. Being static, it lives
     * as long as the class does.
     */
    @SuppressLint("StaticFieldLeak")
    private static WebViewManager webViewManager;
    /**
     * Holds the most recent handler built for each name. A new web view that runs the provider for
     * the same name replaces the earlier entry.
     */
    @SuppressWarnings("unused")
    private static Map<String, WebViewJavaScriptHandler> jsHandlerMap = new HashMap<>();
    /**
     * Keeps each registered provider by name so that unregisterJavaScriptHandler can pass the same
     * instance back to the registry.
     */
    @SuppressWarnings("unused")
    private static Map<String, JsInterfaceRegistry.JsInterfaceProvider> jsInterfaceProviderMap = new HashMap<>();

    /**
     * Synchronized so that first calls arriving on the game thread and the UI thread at the same
     * moment still create only one manager.
     */
    private static synchronized WebViewManager getWebViewManager() {
        if (webViewManager == null) {
            webViewManager = new WebViewManager(SdkUnity.getGameActivity());
        }
        return webViewManager;
    }

    /**
     * x, y, width and height are fractions of the root view, with y counted from the bottom edge.
     * displayCentered ignores x and y.
     */
    @SuppressWarnings({"unused"})
    public static int openWebView(
            final String webUrl, final float x,
            final float y, final float width, final float height,
            final boolean zoomByGesture, final boolean supportCookie,
            final boolean deferredDisplay, final boolean autoPlayMedia,
            final boolean displayCentered
    ) {
        SdkUnity.log("openWebView() called with: webUrl = [" + webUrl + "], x = [" + x + "], y = [" + y + "], width = [" + width + "], height = [" + height + "], zoomByGesture = [" + zoomByGesture + "], supportCookie = [" + supportCookie + "], deferredDisplay = [" + deferredDisplay + "], autoPlayMedia = [" + autoPlayMedia + "], centerDisplay = [" + displayCentered + "]");
        // Returns -2 before any UI work when there is no activity, the same code used for an
        // interrupted wait.
        if (SdkUnity.getGameActivity() == null) {
            return -2;
        }
        // The single-element array carries the id out of the lambda, and the latch makes the
        // caller wait until the UI thread has written it.
        final int[] webViewId = new int[1];
        CountDownLatch latch = new CountDownLatch(1);
        // If this is called on the UI thread itself, runOnUiThread runs the block at once, so the
        // latch is already released before await.
        SdkUnity.getGameActivity().runOnUiThread(() -> {
            WebViewParams params = new WebViewParams(zoomByGesture, supportCookie, deferredDisplay, autoPlayMedia);
            View rootView = SdkUnity.getGameActivity().getWindow().getDecorView();
            // Root sizes are turned into dp, so the rectangle is expressed in dp. For example,
            // 1080 px at density 2.625 gives about 411.4 dp.
            float rootWidth = convertPixelsToDp(rootView.getWidth());
            float rootHeight = convertPixelsToDp(rootView.getHeight());
            float webViewWidth = width * rootWidth;
            float webViewHeight = height * rootHeight;
            DisplayRect rect;
            if (displayCentered) {
                rect = new CenterDisplayRect(webViewWidth, webViewHeight);
            } else {
                // With a root of 400 by 800 dp, x = 0.25, y = 0.1 and height = 0.3, the left edge
                // is 100 dp and the top is (1 - 0.1 - 0.3) * 800 = 480 dp.
                float webViewX = x * rootWidth;
                // y is measured from the bottom edge
                float webViewY = (1 - y - height) * rootHeight;
                rect = new DisplayRect(webViewX, webViewY, webViewWidth, webViewHeight);
            }
            // The id comes from the manager, and it is what later calls such as close, show or
            // runJavaScript use.
            webViewId[0] = getWebViewManager().open(webUrl, rect, params);
            // The countdown comes after the id is written, so the caller reads the final value
            // once await returns.
            latch.countDown();
        });
        try {
            // Waits with no timeout, so the calling thread stays blocked until the UI thread runs
            // the block.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return -2;
        }
        return webViewId[0];
    }

    /**
     * Takes no position or size, and unlike openWebView it writes no log line for its arguments.
     */
    public static int openWebViewFullScreen(
            final String webUrl,
            final boolean zoomByGesture, final boolean supportCookie,
            final boolean hideStatusBar, final boolean hideNavigationBar,
            final int systemBarBehaviorMode,
            final boolean lockOrientation, final boolean disableBackButton, final boolean disableShareButton
    ) {
        if (SdkUnity.getGameActivity() == null) {
            return -2;
        }
        final int[] webViewId = new int[1];
        CountDownLatch latch = new CountDownLatch(1);
        SdkUnity.getGameActivity().runOnUiThread(() -> {
            // Mode 1 maps to show bars by swipe, mode 2 to transient bars by swipe, and any other
            // value, such as 0 or 7, keeps show bars by touch.
            WebViewFullscreenParams.SystemBarBehavior behavior = WebViewFullscreenParams.SystemBarBehavior.SHOW_BARS_BY_TOUCH;
            if (systemBarBehaviorMode == 1) {
                behavior = WebViewFullscreenParams.SystemBarBehavior.SHOW_BARS_BY_SWIPE;
            } else if (systemBarBehaviorMode == 2) {
                behavior = WebViewFullscreenParams.SystemBarBehavior.SHOW_TRANSIENT_BARS_BY_SWIPE;
            }
            // Only logs whether Custom Tabs are supported; the result does not change how the
            // fullscreen view opens.
            SdkUnity.log("getWebViewManager().supportCustomTabs() = " + getWebViewManager().supportCustomTabs());
            WebViewFullscreenParams.SystemBarConfig systemBarConfig = new WebViewFullscreenParams.SystemBarConfig(hideStatusBar, hideNavigationBar, behavior);
            WebViewFullscreenParams params = new WebViewFullscreenParams(zoomByGesture, supportCookie, systemBarConfig, lockOrientation, disableBackButton, disableShareButton);
            webViewId[0] = getWebViewManager().openFullscreen(webUrl, params);
            latch.countDown();
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return -2;
        }
        return webViewId[0];
    }

    @SuppressWarnings("unused")
    public static boolean supportCustomTabs() {
        return getWebViewManager().supportCustomTabs();
    }

    @SuppressWarnings("unused")
    public static void openCustomTabs(String url) {
        SdkUnity.log("openCustomTabs() called with: webUrl = [" + url + "]");
        // Returns at once. The outcome arrives later as OnOpenCustomTabsCompletion, with the
        // unwrapped string in message on success.
        SdkUnity.getGameActivity().runOnUiThread(() -> {
            Result<String> result = getWebViewManager().openCustomTabs(url);
            final BaseResult baseResult = new BaseResult();
            if (result.isSuccess()) {
                baseResult.message = result.unwrap();
            } else {
                baseResult.setMSDKError(result.getErrorInfo());
            }
            SdkUnity.sendToGame(MsgType.OnOpenCustomTabsCompletion, baseResult);
        });
    }

    /**
     * Carries one console entry per message; messages always holds exactly one string.
     */
    public static class LogMessageRet {
        @SuppressWarnings({"unused", "MismatchedReadAndWriteOfArray"})
        public List<String> messages;
        @SuppressWarnings("unused")
        public int webViewID;
        @SuppressWarnings("unused")
        public String type;
        @SuppressWarnings("unused")
        public String source;
        @SuppressWarnings("unused")
        public int lineNumber;
    }

    @SuppressWarnings("unused")
    public static void setLogListener(int webViewId, boolean forward) {
        // The forward flag goes to the manager unchanged. Each console entry is then sent to the
        // game tagged with the id given here.
        getWebViewManager().setLogListener(webViewId, forward, logMessage -> {
            LogMessageRet ret = new LogMessageRet();
            ret.webViewID = webViewId;
            // The severity is sent as its enum constant name.
            ret.type = logMessage.getSeverity().name();
            ret.lineNumber = logMessage.getLineNumber();
            ret.source = logMessage.getSource();
            ret.messages = new ArrayList<>();
            ret.messages.add(logMessage.getMessage());
            SdkUnity.sendToGame(MsgType.OnReceiveWebViewLog, ret);
        });
    }

    @SuppressWarnings("unused")
    public static void close(int webViewId) {
        SdkUnity.log("close() called with: webViewId = [" + webViewId + "]");
        // Posted to the UI thread, so the view may still exist when this method returns.
        SdkUnity.getGameActivity().runOnUiThread(() -> getWebViewManager().close(webViewId));
    }

    @SuppressWarnings("unused")
    public static void closeAll() {
        SdkUnity.log("closeAll() called");
        // Closes every view the shared manager tracks, also asynchronously on the UI thread.
        SdkUnity.getGameActivity().runOnUiThread(() -> getWebViewManager().closeAll());
    }

    @SuppressWarnings("unused")
    public static boolean canGoBackward(int webViewId) {
        return getWebViewManager().canGoBack(webViewId);
    }

    @SuppressWarnings("unused")
    public static boolean canGoForward(int webViewId) {
        return getWebViewManager().canGoForward(webViewId);
    }

    @SuppressWarnings("unused")
    public static void goBackward(int webViewId) {
        SdkUnity.getGameActivity().runOnUiThread(() -> getWebViewManager().goBack(webViewId));
    }

    @SuppressWarnings("unused")
    public static void goForward(int webViewId) {
        SdkUnity.getGameActivity().runOnUiThread(() -> getWebViewManager().goForward(webViewId));
    }

    @SuppressWarnings("unused")
    public static void clearCookies() {
        SdkUnity.getGameActivity().runOnUiThread(() -> getWebViewManager().clearCookies());
    }

    @SuppressWarnings("unused")
    public static void clearCaches() {
        SdkUnity.getGameActivity().runOnUiThread(() -> getWebViewManager().clearCaches());
    }

    @SuppressWarnings("unused")
    public static void setUserAgent(int webViewId, String userAgent) {
        // Posted to the UI thread, so getUserAgent called right after this may still return the
        // old value.
        SdkUnity.getGameActivity().runOnUiThread(() -> getWebViewManager().setUserAgent(webViewId, userAgent));
    }

    @SuppressWarnings("unused")
    public static String getUserAgent(int webViewId) {
        return getWebViewManager().getUserAgent(webViewId);
    }

    @SuppressWarnings("unused")
    public static float getLoadingProgressPercentage(int webViewId) {
        // Read directly from the manager, without switching threads.
        return getWebViewManager().getLoadingProgressPercentage(webViewId);
    }

    @SuppressWarnings("unused")
    public static String getLoadUrl(int webViewId) {
        return getWebViewManager().getLoadUrl(webViewId);
    }

    @SuppressWarnings("unused")
    public static void reload(int webViewId) {
        SdkUnity.getGameActivity().runOnUiThread(() -> getWebViewManager().reload(webViewId));
    }

    @SuppressWarnings("unused")
    public static boolean isLoading(int webViewId) {
        return getWebViewManager().isLoading(webViewId);
    }

    @SuppressWarnings("unused")
    public static boolean isShowing(int webViewId) {
        return getWebViewManager().isShowing(webViewId);
    }

    @SuppressWarnings("unused")
    public static void show(int webViewId) {
        SdkUnity.getGameActivity().runOnUiThread(() -> getWebViewManager().show(webViewId));
    }

    @SuppressWarnings("unused")
    public static void hide(int webViewId) {
        SdkUnity.getGameActivity().runOnUiThread(() -> getWebViewManager().hide(webViewId));
    }

    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    public static class CaptureScreenshotResult extends BaseResult {
        public String filePath;
    }

    @SuppressWarnings("unused")
    public static void captureScreenshot(int webViewId) {
        SdkUnity.log("captureScreenshot() called with: webViewId = [" + webViewId + "]");
        // Replies asynchronously through OnCaptureScreenshotCompletion instead of returning the
        // path.
        getWebViewManager().captureScreenshot(webViewId, result -> {
            CaptureScreenshotResult ret = new CaptureScreenshotResult();
            if (result.isSuccess()) {
                ret.filePath = result.unwrap();
            } else {
                ret.setMSDKError(result.getErrorInfo());
            }
            SdkUnity.sendToGame(MsgType.OnCaptureScreenshotCompletion, ret);
        });
    }

    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    public static class RunJavaScriptResult extends BaseResult {
        public int webViewID;
    }

    @SuppressWarnings("unused")
    public static void runJavaScript(final int webViewId, final String javascriptCode) {
        SdkUnity.log("runJavascript() called with: webViewId = [" + webViewId + "], javascriptCode = [" + javascriptCode + "]");
        // The script's outcome arrives as OnRunJavascriptCompletion, with the unwrapped result
        // string in message on success.
        getWebViewManager().runJavascript(webViewId, javascriptCode, result -> {
            RunJavaScriptResult ret = new RunJavaScriptResult();
            // Both replies carry the web view's id.
            ret.webViewID = webViewId;
            if (result.isSuccess()) {
                ret.message = result.unwrap();
            } else {
                ret.setMSDKError(result.getErrorInfo());
            }
            SdkUnity.sendToGame(MsgType.OnRunJavascriptCompletion, ret);
        });
    }

    /**
     * Divides pixels by the display density. For example, 540 px at density 2.0 gives 270 dp.
     */
    private static float convertPixelsToDp(float px) {
        Resources resources = SdkUnity.getGameActivity().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.density);
    }

    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    static class JSUnityMessage {
        public String handlerName;

        public String messageId;

        public String action;

        public String callbackName;

        public String data;
    }

    /**
     * One instance is built for each web view that runs a registered provider. It is exposed to
     * JavaScript under name.
     */
    static class WebViewJavaScriptHandler implements JsInterface {
        private final String name;
        private final InternalWebView webView;

        public WebViewJavaScriptHandler(String name, InternalWebView webView) {
            this.name = name;
            this.webView = webView;
        }

        @Override
        public String getName() {
            return name;
        }

        /**
         * Invoked from JavaScript; forwards the message to the game.
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void postMessage(String handlerName, String messageId, String action, String callbackName, String data) {
            // No argument is checked or changed, so the game receives handlerName as the page sent
            // it, which may differ from this handler's name.
            JSUnityMessage message = new JSUnityMessage();
            message.handlerName = handlerName;
            message.messageId = messageId;
            message.action = action;
            message.callbackName = callbackName;
            message.data = data;
            SdkUnity.sendToGame(MsgType.OnJavaScriptPostMessage, message);
        }

    }

    @SuppressWarnings("unused")
    public static void registerJavaScriptHandler(String handlerName) {
        // The provider runs once for each web view it is asked about. Each run builds a new
        // handler in the list's initializer and overwrites jsHandlerMap for this name.
        JsInterfaceRegistry.JsInterfaceProvider provider = internalWebView -> new ArrayList<JsInterface>() {
            {
                WebViewJavaScriptHandler handler = new WebViewJavaScriptHandler(handlerName, internalWebView);
                add(handler);
                jsHandlerMap.put(handlerName, handler);
            }
        };
        // Registering the same name twice adds two providers, but the map keeps only the second,
        // so unregistering removes only that one.
        JsInterfaceRegistry.INSTANCE.registerProvider(provider);
        jsInterfaceProviderMap.put(handlerName, provider);
    }

    @SuppressWarnings("unused")
    public static void unregisterJavaScriptHandler(String handlerName) {
        // An unknown name does nothing. A known one removes the provider from the registry and
        // clears both maps.
        JsInterfaceRegistry.JsInterfaceProvider provider = jsInterfaceProviderMap.get(handlerName);
        if (provider != null) {
            JsInterfaceRegistry.INSTANCE.unregisterProvider(provider);
            jsInterfaceProviderMap.remove(handlerName);
            jsHandlerMap.remove(handlerName);
        }
    }

}
