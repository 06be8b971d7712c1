package com.ixtefen.sdk.android.http

import okhttp3.Cookie
import okhttp3.HttpUrl

/**
 * Keeps the cookies the SDK's servers set, to send them back with later requests.
 */
interface CookieStorage {
    fun getCookies(url: HttpUrl): Sequence<Cookie>

    /**
     * [platform] is the login platform the answer names, 0 when it names none.
     */
    fun saveCookies(cookies: List<Cookie>, platform: Int)
}
