package com.ixtefen.sdk.android.exts

fun String.toIntOrElse(default: Int): Int = toIntOrNull() ?: default

fun String.toLongOrElse(default: Long): Long = toLongOrNull() ?: default

/**
 * The file name's extension ("clip.mov" gives "mov"), else the default's.
 */
fun String.fallbackFileExtension(default: () -> String): String =
    substringAfterLast('.', "").ifEmpty(default)
