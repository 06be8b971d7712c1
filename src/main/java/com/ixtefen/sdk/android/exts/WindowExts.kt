/*
 * Extensions for keyboard handling and window size. adjustInputResize keeps content above the soft
 * keyboard. On Android 11 and above it pads the root view. Below that it sets the adjust-resize
 * input mode. getSize gives the window bounds minus the system bar and cutout insets, or falls
 * back to the display size. screenWidth and screenHeight read from it.
 */
package com.ixtefen.sdk.android.exts

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.ixtefen.sdk.android.BuildEnv

fun Window.adjustInputResize(rootView: View) {
    if (BuildEnv.Version.isAndroid11orAbove()) {
        WindowCompat.setDecorFitsSystemWindows(this, false)
        // The window no longer resizes for the keyboard, so its height is added to the view's own
        // bottom padding.
        val paddingBottom = rootView.paddingBottom
        // The padding is read once, before the listener is set, so insets never pile up: a base of
        // 16 with a 900 px keyboard gives 916, and 16 again once the keyboard hides.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, windowInsets ->
            val imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            rootView.setPaddingRelative(
                rootView.paddingStart,
                rootView.paddingTop,
                rootView.paddingEnd,
                paddingBottom + imeInsets
            )
            // The returned insets carry no keyboard inset, so child views do not apply it a second
            // time.
            WindowInsetsCompat.Builder(windowInsets)
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.NONE)
                .build()
        }
    } else {
        // Below Android 11 the system resizes the window itself.
        @Suppress("DEPRECATION")
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }
}

/**
 * An Activity answers with its own window manager. Other contexts look up the system service, and
 * a failed cast gives null.
 */
val Context.windowManager: WindowManager?
    get() = when (this) {
        is Activity -> windowManager
        else -> getSystemService(Context.WINDOW_SERVICE) as? WindowManager
    }

/**
 * A null receiver gives Point(0, 0).
 */
fun WindowManager?.getSize(): Point {
    return if (this != null) {
        if (BuildEnv.Version.isAndroid11orAbove()) {
            val windowMetrics = currentWindowMetrics
            val windowInsets = windowMetrics.windowInsets
            var insets = Insets.toCompatInsets(windowInsets.getInsets(WindowInsets.Type.navigationBars()))
            windowInsets.displayCutout?.let {
                val cutoutInsets = Insets.of(
                    it.safeInsetLeft,
                    it.safeInsetTop,
                    it.safeInsetRight,
                    it.safeInsetBottom,
                )
                // max is taken side by side, so a side with both a bar and a cutout is subtracted
                // once, by the larger value.
                insets = Insets.max(insets, cutoutInsets)
            }

            // Both sides are summed: bounds 1080x2400 with top 80 and bottom 48 give a height of
            // 2400 - 128 = 2272.
            val horizontalInsets = insets.right + insets.left
            val verticalInsets = insets.top + insets.bottom
            Point(
                windowMetrics.bounds.width() - horizontalInsets,
                windowMetrics.bounds.height() - verticalInsets
            )
        } else {
            // Older versions write the display size straight into the new point.
            Point().apply {
                @Suppress("DEPRECATION")
                defaultDisplay.getSize(this)
            }
        }
    } else {
        Point()
    }
}

/**
 * Each read runs getSize again, and so does screenHeight.
 */
val WindowManager.screenWidth: Int
    get() = getSize().x

val WindowManager.screenHeight: Int
    get() = getSize().y
