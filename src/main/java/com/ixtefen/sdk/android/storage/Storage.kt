package com.ixtefen.sdk.android.storage

import androidx.core.content.edit
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.getCryptoSharedPreferences

/**
 * Key-value storage of strings.
 */
interface Storage {
    fun read(key: String): String?
    fun write(key: String, value: String)
    fun delete(key: String)
}

/**
 * A [Storage] kept in the SDK's preferences file of this name.
 */
class SharedPrefStorage(private val fileName: String) : Storage {

    private val preferences get() = MSDK.application.getCryptoSharedPreferences(fileName)

    override fun read(key: String): String? = preferences.getString(key, null)

    override fun write(key: String, value: String) {
        preferences.edit { putString(key, value) }
    }

    override fun delete(key: String) {
        preferences.edit { remove(key) }
    }
}
