package com.ixtefen.sdk.android.utils

import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.log.Logger
import kotlinx.coroutines.withContext
import java.io.File

internal object FileUtils {

    /**
     * Authority of the SDK's FileProvider (manifest), which serves any file of the device.
     */
    private val fileProviderAuthority get() = "${MSDK.application.packageName}.msdk.fileprovider"

    /**
     * The MIME type of a file name's extension ("a.PNG" gives "image/png"); null when unknown.
     */
    fun getMimeType(fileName: String?): String? {
        val extension = fileName?.substringAfterLast('.', "")?.lowercase().orEmpty()
        if (extension.isEmpty()) return null
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }

    /**
     * A content Uri of the file that other apps may be granted to read; null when there is no
     * such file.
     */
    fun getSharedFileUri(path: String?): Uri? {
        val file = path?.let { File(it) }?.takeIf { it.isFile } ?: return null
        return runCatching { FileProvider.getUriForFile(MSDK.application, fileProviderAuthority, file) }
            .onFailure { Logger.e(it) }
            .getOrNull()
    }

    /**
     * Copies the raw resource to a cache file with this extension; its path, or null when the copy
     * fails.
     */
    suspend fun saveRawToFileAsync(rawRes: Int, extension: String): String? = withContext(MSDKDispatchers.IO) {
        runCatching {
            val file = File(MSDK.application.cacheDir, "raw_$rawRes.$extension")
            MSDK.application.resources.openRawResource(rawRes).use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
            file.path
        }.onFailure { Logger.e(it) }.getOrNull()
    }
}
