package com.ixtefen.sdk.android.exts

fun String.toIntOrElse(default: Int): Int = toIntOrNull() ?: default
