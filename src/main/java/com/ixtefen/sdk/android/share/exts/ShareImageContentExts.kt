package com.ixtefen.sdk.android.share.exts

import android.net.Uri
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.fallbackFileExtension
import com.ixtefen.sdk.android.share.model.ShareImageBytesContent
import com.ixtefen.sdk.android.share.model.ShareImageContent
import com.ixtefen.sdk.android.share.model.ShareImageFileContent
import com.ixtefen.sdk.android.utils.FileUtils
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The image as a Uri other apps may read; null when it is invalid or its file does not exist.
 * Bytes are written to a cache file named [fileName] first.
 */
suspend fun ShareImageContent.getImageUri(fileName: String): Uri? =
    FileUtils.getSharedFileUri(getImageFilePath(fileName))

private suspend fun ShareImageContent.getImageFilePath(fileName: String): String? {
    if (isInvalid() || fileName.isEmpty()) return null

    if (this is ShareImageFileContent) return filePath

    val bytes = (this as? ShareImageBytesContent)?.bytes ?: return null
    val file = File(MSDK.application.cacheDir, "${fileName.substringBeforeLast('.')}.${fileName.fallbackFileExtension { "png" }}")
    return withContext(MSDKDispatchers.IO) {
        runCatching { file.writeBytes(bytes) }.map { file.path }.getOrNull()
    }
}
