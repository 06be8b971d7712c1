package com.ixtefen.sdk.android.utils

import android.content.res.Resources
import androidx.core.os.ConfigurationCompat
import java.util.Locale

object LocaleUtils {

    /**
     * The first locale of the device's settings.
     */
    val locale: Locale
        @JvmName("locale") get() = getLocale()

    fun getLocale(): Locale =
        ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0] ?: Locale.getDefault()

    /**
     * "en_US" style: language, and the country after an underscore when there is one.
     */
    fun convertToString(locale: Locale): String =
        if (locale.country.isEmpty()) locale.language else "${locale.language}_${locale.country}"
}
