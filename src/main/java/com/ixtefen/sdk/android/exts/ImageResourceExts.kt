package com.ixtefen.sdk.android.exts

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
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

/**
 * The drawable as a bitmap of its own size (its bitmap when it has one); null when it has no size.
 */
fun Drawable.toBitmap(): Bitmap? =
    (this as? BitmapDrawable)?.bitmap ?: toBitmap(intrinsicWidth, intrinsicHeight)

/**
 * A colour as a filled circle; any other drawable is cut to a circle through its bitmap (as it
 * is when it has none).
 */
fun Drawable.toCircular(): Drawable = shaped { shape = GradientDrawable.OVAL }
    ?: toBitmap()?.toCircular() ?: this

fun Drawable.toRoundedCorner(radius: Float): Drawable = shaped { cornerRadius = radius }
    ?: toBitmap()?.toRoundedCorner(radius) ?: this

private fun Drawable.shaped(shape: GradientDrawable.() -> Unit): Drawable? =
    (this as? ColorDrawable)?.let { GradientDrawable().apply { setColor(it.color) }.apply(shape) }

fun Bitmap.toCircular(): Drawable =
    RoundedBitmapDrawableFactory.create(MSDK.application.resources, this).apply { isCircular = true }

fun Bitmap.toRoundedCorner(radius: Float): Drawable =
    RoundedBitmapDrawableFactory.create(MSDK.application.resources, this).apply { cornerRadius = radius }
