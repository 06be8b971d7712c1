/*
 * Adds cookies from every registered storage to each outgoing request and saves the cookies a
 * response sets. Cookies for the request URL are gathered in storage order and joined into one
 * Cookie header. After the call, the Set-Cookie values are parsed against the request URL and
 * handed to each storage, together with a platform number read from the JSON body.
 */
package com.ixtefen.sdk.android.http

import com.ixtefen.sdk.android.exts.bodyToString
import com.ixtefen.sdk.android.exts.safeHeader
import com.ixtefen.sdk.android.gson.GsonFactory
import com.google.gson.annotations.SerializedName
import okhttp3.Cookie
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Assign necessary cookies request header from local cookies storage.
 */
internal class CookiesInterceptor(private val cookieStorages: List<CookieStorage>) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url
        // Duplicates across storages are kept. For example, a=1 from one storage and b=2 from
        // another give "a=1; b=2".
        val fullCookieHeader = cookieStorages.asSequence()
            .flatMap { storage -> storage.getCookies(url) }
            .map { cookie -> cookie.name + "=" + cookie.value }
            .joinToString("; ")

        // An empty join leaves the request as it was, so no blank Cookie header is sent.
        val response = chain.proceed(
            if (fullCookieHeader.isNotEmpty()) {
                request.newBuilder().safeHeader("Cookie", fullCookieHeader).build()
            } else {
                request
            }
        )

        saveCookiesIfAny(request, response)

        return response
    }

    private fun saveCookiesIfAny(
        request: Request,
        response: Response
    ) {
        response.headers("Set-Cookie").takeIf { it.isNotEmpty() }?.let {
            // Cookie.parse returns null for a value it cannot read, and mapNotNull drops those
            // entries.
            val cookies = it.mapNotNull { headerValue -> Cookie.parse(request.url, headerValue) }
            val gson = GsonFactory.getGson()
            val body = response.bodyToString()
            val cookieResponse = if (!body.isNullOrEmpty()) {
                try {
                    gson.fromJson(body, CookieResponse::class.java)
                } catch (e: Exception) {
                    // An unparsable body leaves the platform at its default
                    null
                }
            } else {
                null
            }
            for (cookieStorage in cookieStorages) {
                // The platform is 0 when the body is empty or fails to parse. Every storage gets
                // the same parsed list.
                cookieStorage.saveCookies(cookies, cookieResponse?.platform ?: 0)
            }
        }
    }

    private class CookieResponse(
        @SerializedName("platform") val platform: Int = 0,
    )
}
