package com.ixtefen.sdk.android.model

/**
 * An image given as a drawable resource or as encoded image bytes (PNG, JPEG...); imageRes 0
 * means no resource.
 */
class ImageResource(
    val imageRes: Int = 0,
    val imageData: ByteArray? = null
) {
    fun isValid(): Boolean = imageRes != 0 || imageData?.isNotEmpty() == true
}
