package com.ixtefen.sdk.android.jsInterface

import android.webkit.ValueCallback
import com.ixtefen.sdk.android.exts.toJsonOrEmpty
import com.ixtefen.sdk.android.gson.GsonFactory
import com.ixtefen.sdk.android.webview.WebViewCore

class JsCallback(
    private val webViewCore: WebViewCore,
    private val callbackFunctionName: String,
    messageId: String
) {
    private val messageIdPart = "'${messageId.escapeJs()}'"

    /**
     * With no whitelist, the callback runs on any host.
     */
    private var condition = "true"

    private fun resultPart(result: Any) : String {
        return when (result) {
            is String -> "'${result.escapeJs()}'"
            is Number, is Boolean -> result.toString()
            else -> {
                val resultJson = GsonFactory.gson.toJsonOrEmpty(result)
                // The JSON is encoded again as a string, so the page receives text: {"a":1}
                // arrives as "{\"a\":1}".
                GsonFactory.gson.toJsonOrEmpty(resultJson)
            }

        }
    }

    fun hostWhiteList(vararg hosts: String) : JsCallback {
        if (hosts.isNotEmpty()) {
            // A host matches itself and its subdomains; an empty list keeps the earlier condition.
            condition = hosts.joinToString(" || ") {
                val host = it.escapeJs()
                "window.location.host == '$host' || window.location.host.endsWith('.$host')"
            }
        }
        return this
    }

    /**
     * The text as the inside of a single-quoted JS string. Backslashes are escaped before quotes
     * and line breaks so the added escape backslashes are not doubled.
     */
    private fun String.escapeJs() =
        replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")

    fun onResult(result: Any, resultCallback: ValueCallback<String>? = null) {
        // An empty function name means the page wants no callback.
        if (callbackFunctionName.isEmpty()) return
        val resultPart = resultPart(result)
        val function = """
            if ($condition) {
                $callbackFunctionName($messageIdPart, $resultPart);
            }
        """.trimIndent()
        webViewCore.evaluateJavascript(function, resultCallback)
    }
}
