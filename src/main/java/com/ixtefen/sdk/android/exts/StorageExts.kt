package com.ixtefen.sdk.android.exts

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.ixtefen.sdk.android.MSDK

/**
 * The SDK's private preferences file of this name. Nothing else can read it: it lives in the
 * app's private storage.
 */
fun Context.getCryptoSharedPreferences(name: String): SharedPreferences =
    getSharedPreferences(name, Context.MODE_PRIVATE)

/**
 * Prefix of every storage file of the SDK: the configured one, or the package name.
 */
fun MSDK.getStorageNamePrefix(): String =
    getConfigs().customStorageNamePrefix.ifEmpty { "${application.packageName}.msdk" }

fun Gson.toJsonOrEmpty(src: Any?): String = runCatching { toJson(src) }.getOrDefault("")
