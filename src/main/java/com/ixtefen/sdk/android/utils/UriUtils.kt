/*
 * Turns local and network Uris into bitmaps, file details and MIME types, doing the blocking work
 * on MSDKDispatchers.IO. For images, http(s) URLs are decoded from a raw stream and all other Uris
 * go through the platform image decoder. For videos, a platform thumbnail is built from a resolved
 * file path, with MediaMetadataRetriever frame extraction as the fallback. The bitmap loaders
 * catch exceptions, log them and return null instead of throwing.
 */
package com.ixtefen.sdk.android.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.provider.MediaStore
import android.util.Size
import android.webkit.URLUtil
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.model.FileType
import kotlinx.coroutines.withContext
import java.io.File
import java.io.InputStream
import java.net.URL
import java.nio.file.Files
import java.nio.file.Paths

internal object UriUtils {

    private fun urlToInputStream(url: String): InputStream = URL(url).openStream()

    /**
     * The network check runs on the whole Uri string. BitmapFactory.decodeStream returns null for
     * data it cannot decode, so callers get null both for a failed request and for an unreadable
     * image.
     */
    suspend fun imageUriToBitmap(uri: Uri): Bitmap? = if (URLUtil.isNetworkUrl(uri.toString())) {
        withContext(MSDKDispatchers.IO) {
            runCatching {
                urlToInputStream(uri.toString()).use {
                    BitmapFactory.decodeStream(it)
                }
            }
        }.onFailure {
            Logger.i("failed to load $uri")
        }.getOrNull()
    } else {
        imageFileUriToBitmap(uri)
    }

    suspend fun imageFileUriToBitmap(uri: Uri): Bitmap? = with(MSDK.application.contentResolver) {
        withContext(MSDKDispatchers.IO) {
            runCatching {
                // Android 9 and above use ImageDecoder, while older versions use the MediaStore
                // getBitmap call, both through the same content resolver.
                if (BuildEnv.Version.isAndroid9orAbove()) {
                    ImageDecoder.decodeBitmap(
                        ImageDecoder.createSource(this@with, uri)
                    )
                } else {
                    MediaStore.Images.Media.getBitmap(this@with, uri)
                }
            }.onFailure {
                Logger.i("decode uri to bitmap failed, $uri")
            }.getOrNull()
        }
    }

    @Suppress("deprecation")
    suspend fun videoUriToBitmap(
        uri: Uri,
        size: Int = 512
    ): Bitmap? = withContext(MSDKDispatchers.IO) {
        // A thumbnail is only possible when getFilePath resolves a real file. A null path, a null
        // thumbnail or any exception all reach the elvis and fall back to getVideoFrame with the
        // same size.
        runCatching {
            getFilePath(uri, FileType.VIDEO)?.let { path ->
                if (BuildEnv.Version.isAndroid10orAbove()) {
                    // On Android 10 and above the thumbnail is requested at size by size pixels,
                    // while the older call ignores size and asks for MINI_KIND.
                    ThumbnailUtils.createVideoThumbnail(
                        File(path),
                        Size(size, size),
                        null
                    )
                } else {
                    ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND)
                }
            }
        }
    }.onFailure {
        Logger.i("decode video thumbnail failed $uri")
    }.getOrNull() ?: getVideoFrame(uri, size)

    // Closes the retriever as an AutoCloseable on Android 10+, otherwise releases it.
    private fun MediaMetadataRetriever.use(block: (MediaMetadataRetriever) -> Bitmap?): Bitmap? =
        if (BuildEnv.Version.isAndroid10orAbove()) {
            (this as AutoCloseable).use { block(this) }
        } else {
            // release sits in finally so the retriever is freed even when block throws, and the
            // exception still reaches the caller's runCatching.
            try {
                block(this)
            } finally {
                release()
            }
        }

    private suspend fun getVideoFrame(uri: Uri, size: Int): Bitmap? = withContext(MSDKDispatchers.IO) {
        runCatching {
            // setDataSource errors are caught by the surrounding runCatching, so an unreadable Uri
            // yields null.
            MediaMetadataRetriever().use { mediaMetadataRetriever ->
                mediaMetadataRetriever.setDataSource(MSDK.application, uri)
                if (BuildEnv.Version.isAndroid8Above()) {
                    // 1000 microseconds is 1 ms; OPTION_NEXT_SYNC takes the first sync frame at or
                    // after it, scaled to fit within size by size.
                    mediaMetadataRetriever.getScaledFrameAtTime(1_000L, // microseconds
                        MediaMetadataRetriever.OPTION_NEXT_SYNC,
                        size, size)  // SDK 27+
                } else {
                    // The no-argument frameAtTime returns an unscaled frame picked by the
                    // retriever, so size is not applied here.
                    mediaMetadataRetriever.frameAtTime
                }
            }
        }.onFailure {
            Logger.i("decode video frame failed, $uri")
        }.getOrNull()
    }

    /**
     * Each lookup builds a new FileUriParser, so no parse state is kept between path, name and
     * size calls.
     */
    suspend fun getFilePath(uri: Uri, fileType: FileType = FileType.DEFAULT): String? =
        FileUriParser(MSDK.application).getFilePath(uri, fileType)

    suspend fun getFileName(uri: Uri, fileType: FileType = FileType.DEFAULT): String? =
        FileUriParser(MSDK.application).getFileName(uri, fileType)

    suspend fun getFileSize(uri: Uri, fileType: FileType = FileType.DEFAULT): Long? =
        FileUriParser(MSDK.application).getFileSize(uri, fileType)

    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun getMimeType(uri: Uri, fileType: FileType = FileType.DEFAULT): String? = withContext(
        MSDKDispatchers.IO) {
        // priority: Url Path -> ContentResolver
        (getFileName(uri, fileType).run {
            FileUtils.getMimeType(this)
        } ?: MSDK.application.contentResolver.getType(uri)).let { mimeType ->
            if (mimeType.isNullOrEmpty() && BuildEnv.Version.isAndroid8orAbove()) {
                kotlin.runCatching {
                    Files.probeContentType(Paths.get(uri.path))
                }.getOrNull()
            } else {
                mimeType
            }
        }
    }
}
