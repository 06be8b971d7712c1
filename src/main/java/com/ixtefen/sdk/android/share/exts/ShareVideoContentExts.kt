/*
 * Resolves a shareable Uri for video share content. A file-backed video passes its own path, and a
 * resource-backed video is copied to a file once, with the path cached on the content. FileUtils
 * then turns the path into a Uri.
 */
package com.ixtefen.sdk.android.share.exts

import android.net.Uri

import com.ixtefen.sdk.android.exts.fallbackFileExtension
import com.ixtefen.sdk.android.share.model.ShareVideoContent
import com.ixtefen.sdk.android.share.model.ShareVideoFileContent
import com.ixtefen.sdk.android.share.model.ShareVideoResourceContent
import com.ixtefen.sdk.android.utils.FileUtils

suspend fun ShareVideoContent.getVideoUri(fileName: String): Uri? =
    FileUtils.getSharedFileUri(getVideoFilePath(fileName))

private suspend fun ShareVideoContent.getVideoFilePath(fileName: String): String? {
    if (isInvalid() || fileName.isEmpty()) return null

    if (this is ShareVideoFileContent) return filePath

    if (this !is ShareVideoResourceContent) return null

    val extension = fileName.fallbackFileExtension { "mp4" }
    // Once a path is cached, it is returned whatever fileName later calls pass, so the extension
    // worked out above only affects the first copy.
    cachedFilePath?.let { return it }

    val filePath = FileUtils.saveRawToFileAsync(videoRes, extension)
    cachedFilePath = filePath
    return filePath
}
