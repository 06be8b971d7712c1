package com.ixtefen.sdk.android.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.model.FileType
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Facts of the file behind a uri: a file uri directly, a content uri through its provider (the
 * media store's table of the file type for the path).
 */
internal class FileUriParser(private val context: Context) {

    suspend fun getFilePath(uri: Uri, fileType: FileType): String? = withContext(MSDKDispatchers.IO) {
        when (uri.scheme) {
            null, ContentResolver.SCHEME_FILE -> uri.path
            ContentResolver.SCHEME_CONTENT -> {
                @Suppress("DEPRECATION")
                val column = when (fileType) {
                    FileType.IMAGE -> MediaStore.Images.Media.DATA
                    FileType.VIDEO -> MediaStore.Video.Media.DATA
                    FileType.DEFAULT -> MediaStore.MediaColumns.DATA
                }
                query(uri, column) { it.getString(0) }
            }
            else -> null
        }
    }

    suspend fun getFileName(uri: Uri, fileType: FileType): String? = withContext(MSDKDispatchers.IO) {
        when (uri.scheme) {
            ContentResolver.SCHEME_CONTENT ->
                query(uri, OpenableColumns.DISPLAY_NAME) { it.getString(0) }
                    ?: getFilePath(uri, fileType)?.let { File(it).name }
            else -> uri.lastPathSegment
        }
    }

    suspend fun getFileSize(uri: Uri, fileType: FileType): Long? = withContext(MSDKDispatchers.IO) {
        when (uri.scheme) {
            ContentResolver.SCHEME_CONTENT ->
                query(uri, OpenableColumns.SIZE) { if (it.isNull(0)) null else it.getLong(0) }
                    ?: getFilePath(uri, fileType)?.let { File(it) }?.takeIf { it.exists() }?.length()
            else -> uri.path?.let { File(it) }?.takeIf { it.exists() }?.length()
        }
    }

    private fun <T> query(uri: Uri, column: String, read: (android.database.Cursor) -> T?): T? =
        runCatching {
            context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use {
                if (it.moveToFirst()) read(it) else null
            }
        }.getOrNull()
}
