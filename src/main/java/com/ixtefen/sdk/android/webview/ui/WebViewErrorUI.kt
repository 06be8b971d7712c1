package com.ixtefen.sdk.android.webview.ui

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.ixtefen.sdk.android.R
import com.ixtefen.sdk.android.webview.InternalWebView

/**
 * A notice laid over a web view whose page failed to load; a tap on it removes it and loads the
 * page again.
 */
internal class WebViewErrorUI(activity: Activity, private val webView: InternalWebView) {

    private val view = TextView(activity).apply {
        setText(R.string.webview_load_error)
        gravity = Gravity.CENTER
        setTextColor(Color.DKGRAY)
        setBackgroundColor(Color.WHITE)
        setOnClickListener {
            (parent as? ViewGroup)?.removeView(this)
            webView.reload()
        }
    }

    fun isShowing(): Boolean = view.parent != null

    /**
     * Placed just above the web view in its parent, at the web view's size.
     */
    fun show() {
        val parent = webView.parent as? ViewGroup ?: return
        if (isShowing()) return
        parent.addView(view, parent.indexOfChild(webView) + 1, ViewGroup.LayoutParams(webView.layoutParams))
    }
}
