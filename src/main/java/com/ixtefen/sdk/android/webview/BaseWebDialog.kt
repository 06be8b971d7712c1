/*
 * Base dialog that hosts a full-window web view over a dimmed, transparent, untitled window.
 * onCreate configures the window, calls the overridable setupWebView to create the view, then
 * wraps the view in a FrameLayout as content. show then stretches the window to match its parent.
 * Subclasses overriding setupWebView must call super, because webView is only assigned there.
 */
package com.ixtefen.sdk.android.webview

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import androidx.annotation.CallSuper
import com.ixtefen.sdk.android.exts.adjustInputResize
import com.ixtefen.sdk.android.exts.setZoomByGesture
import com.ixtefen.sdk.android.utils.DeviceUtils
import com.ixtefen.sdk.android.widget.BaseDialog

/**
 * To define width, height and displaying no matter the device is tablet or phone.
 */
internal abstract class BaseWebDialog(private val activity: Activity) : BaseDialog(activity) {

    protected lateinit var webView: InternalWebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setDimAmount(0.6F)
        window?.setWindowAnimations(0)
        window?.setGravity(Gravity.CENTER)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Has to run before setContentView because the lateinit webView is only assigned inside
        // setupWebView; reading it earlier would throw.
        setupWebView()

        setContentView(FrameLayout(activity).apply {
            addView(webView)
        })
    }

    @CallSuper
    protected open fun setupWebView() {
        webView = InternalWebView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // A request from the page to close its window dismisses this dialog.
            setOnWindowCloseListener { dismiss() }
            setZoomByGesture(false)
        }
        window?.apply {
            adjustInputResize(webView)
        }
    }

    /**
     * For example, 400 gives 500.0 on a tablet and 400.0 on a phone.
     */
    protected fun Int.adjustSizeByDevice(): Float {
        if (DeviceUtils.isTablet()) {
            return this * 1.25F
        }
        return this.toFloat()
    }

    public override fun show() {
        super.show()
        // Applied after super.show() so the full-size layout is set on the window being shown.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
