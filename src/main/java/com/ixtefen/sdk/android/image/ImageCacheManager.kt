package com.ixtefen.sdk.android.image

import android.graphics.Bitmap
import android.net.Uri
import android.util.LruCache
import com.ixtefen.sdk.android.utils.UriUtils

/**
 * Images loaded by Uri, kept in memory (up to an eighth of the heap) so a view shown again does
 * not load them again.
 */
internal object ImageCacheManager {

    private val cache = object : LruCache<Uri, Bitmap>((Runtime.getRuntime().maxMemory() / 8 / 1024).toInt()) {
        override fun sizeOf(key: Uri, value: Bitmap): Int = value.byteCount / 1024
    }

    /**
     * The cached image, else the one loaded now (web or content Uri); null when it cannot be
     * loaded.
     */
    suspend fun getOrPut(uri: Uri): Bitmap? =
        cache.get(uri) ?: UriUtils.imageUriToBitmap(uri)?.also { cache.put(uri, it) }
}
