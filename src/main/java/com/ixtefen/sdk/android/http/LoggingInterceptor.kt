/*
 * Logs request and response bodies through Logger only while debug is enabled in the SDK configs,
 * skipping any request whose URL contains one of the filter substrings. In every other case the
 * chain proceeds untouched. The debug flag is read afresh on each request.
 */
package com.ixtefen.sdk.android.http

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.log.Logger
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

internal class LoggingInterceptor(private val filterLoggingApis: Set<String>) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return if (MSDK.getConfigs().enableDebug) {
            when {
                filterLoggingApis.any { request.url.toString().contains(it) } -> {
                    chain.proceed(request)
                }
                else -> {
                    interceptor.intercept(chain)
                }
            }
        } else {
            chain.proceed(request)
        }
    }
    /**
     * Created only on the first logged request. Level.BODY writes headers and full bodies.
     */
    private val interceptor by lazy {
        HttpLoggingInterceptor { message: String -> Logger.d("OkHttp:$message", false) }
            .setLevel(HttpLoggingInterceptor.Level.BODY)
    }
}
