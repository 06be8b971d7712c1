/*
 * Holds providers of JavaScript interfaces and asks each of them, per web view, which interfaces
 * that view exposes.
 */
package com.ixtefen.sdk.android.jsInterface

import com.ixtefen.sdk.android.webview.InternalWebView
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Providers of the JavaScript interfaces that each web view opened after their registration gets.
 */
object JsInterfaceRegistry {

    fun interface JsInterfaceProvider {
        fun provide(webView: InternalWebView): List<JsInterface>
    }

    private val providers = CopyOnWriteArrayList<JsInterfaceProvider>()

    fun registerProvider(provider: JsInterfaceProvider) {
        // addIfAbsent keeps one entry per provider, by equals, so a second registration adds
        // nothing.
        providers.addIfAbsent(provider)
    }

    fun unregisterProvider(provider: JsInterfaceProvider) {
        providers.remove(provider)
    }

    /**
     * Interfaces come in provider registration order.
     */
    internal fun getJsInterfaces(webView: InternalWebView): List<JsInterface> =
        providers.flatMap { it.provide(webView) }
}
