/*
 * Holds lowercase country codes, matches them case-insensitively, and falls back to the device
 * locale's country when none is given.
 */
package com.ixtefen.sdk.android.model

import com.ixtefen.sdk.android.utils.LocaleUtils

object LocaleCountry {

    const val CN = "cn"
    const val VN = "vn"
    const val BR = "br"
    const val KR = "kr"
    const val US = "us"

    fun isCountry(country: String, vararg countries: String): Boolean = countries.any { country.equals(it, ignoreCase = true) }

    fun getCountry(country: String): String = country.ifEmpty { LocaleUtils.getLocale().country }
}
