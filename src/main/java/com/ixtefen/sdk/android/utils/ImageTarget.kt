package com.ixtefen.sdk.android.utils

import android.graphics.drawable.Drawable
import android.net.Uri

/**
 * An image to load into a view: from [uri] (a web or content Uri), with [placeHolder] shown until
 * it comes, cut to a circle or to rounded corners of [cornerRadius] pixels.
 */
data class ImageTarget(
    val uri: Uri?,
    val placeHolder: Drawable? = null,
    val isCircular: Boolean = false,
    val cornerRadius: Float = 0f,
)
