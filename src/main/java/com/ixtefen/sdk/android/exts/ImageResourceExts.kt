package com.ixtefen.sdk.android.exts

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.model.ImageResource

/**
 * The image as a drawable: its data when it has some, else its resource; null when neither
 * gives an image.
 */
fun ImageResource.toDrawable(): Drawable? = runCatching {
    val context = MSDK.application
    imageData?.takeIf { it.isNotEmpty() }
        ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        ?.let { BitmapDrawable(context.resources, it) }
        ?: imageRes.takeIf { it != 0 }?.let { ContextCompat.getDrawable(context, it) }
}.getOrNull()

/**
 * The drawable drawn into a new bitmap of this size; null when it cannot be made.
 */
fun Drawable.toBitmap(width: Int, height: Int): Bitmap? = runCatching {
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { bitmap ->
        val oldBounds = copyBounds()
        setBounds(0, 0, width, height)
        draw(Canvas(bitmap))
        bounds = oldBounds
    }
}.getOrNull()
