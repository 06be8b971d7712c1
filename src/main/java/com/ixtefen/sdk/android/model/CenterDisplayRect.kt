package com.ixtefen.sdk.android.model

/**
 * A [DisplayRect] of the given size in dp, centered on the screen.
 */
class CenterDisplayRect(width: Float, height: Float) : DisplayRect(0F, 0F, width, height)
