package com.ixtefen.sdk.android.model

/**
 * Where a view is shown, in dp: its top-left corner (from the top-left of the screen) and size.
 */
open class DisplayRect(val x: Float, val y: Float, val width: Float, val height: Float)
