package com.ixtefen.sdk.android.model

import com.ixtefen.sdk.android.utils.LocaleUtils

object LocaleCountry {

    const val CN = "cn"
    const val VN = "vn"
    const val BR = "br"
    const val KR = "kr"
    const val US = "us"

    /**
     * Matches case-insensitively; false when no countries are given.
     */
    fun String.isCountry(vararg countries: String): Boolean = countries.any { equals(it, ignoreCase = true) }

    /**
     * An empty string falls back to the device locale's country.
     */
    fun String.getCountry(): String = ifEmpty { LocaleUtils.getLocale().country }
}
