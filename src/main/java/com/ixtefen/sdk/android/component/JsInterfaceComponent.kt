package com.ixtefen.sdk.android.component

import android.content.Context
import com.ixtefen.sdk.android.jsInterface.JsInterface
import com.ixtefen.sdk.android.jsInterface.JsInterfaceRegistry
import com.ixtefen.sdk.android.webview.InternalWebView
import kotlin.reflect.KClass

/**
 * A component whose JavaScript interfaces go into every web view of the SDK. Each class is built
 * on the web view it serves, through its constructor taking the [InternalWebView].
 */
interface JsInterfaceComponent {
    val jsInterfaces: Set<KClass<out JsInterface>>

    fun create(context: Context) {
        val classes = jsInterfaces
        JsInterfaceRegistry.registerProvider { webView ->
            classes.map {
                it.java.getDeclaredConstructor(InternalWebView::class.java)
                    .apply { isAccessible = true }
                    .newInstance(webView)
            }
        }
    }
}
