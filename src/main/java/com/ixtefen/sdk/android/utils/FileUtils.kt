package com.ixtefen.sdk.android.utils

import android.webkit.MimeTypeMap

internal object FileUtils {

    /**
     * The MIME type of a file name's extension ("a.PNG" gives "image/png"); null when unknown.
     */
    fun getMimeType(fileName: String?): String? {
        val extension = fileName?.substringAfterLast('.', "")?.lowercase().orEmpty()
        if (extension.isEmpty()) return null
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }
}
