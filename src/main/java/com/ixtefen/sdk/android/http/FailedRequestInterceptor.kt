/*
 * Sends each response with a 5xx status to ExceptionReporter as an IllegalStateException. The
 * exception carries the request URL, the status code and the body text. The response itself goes
 * back to the caller unchanged.
 */
package com.ixtefen.sdk.android.http

import com.ixtefen.sdk.android.exts.bodyToString
import com.ixtefen.sdk.android.log.ExceptionReporter
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * 5xx response shall be considered as failure response.
 */
internal class FailedRequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return chain.proceed(request).also { response ->
            logEvent(request, response)
        }
    }

    private fun logEvent(request: Request, response: Response) {
        // The range is inclusive, so 500 and 599 are reported and 499 is not.
        if (response.code in 500..599) {
            ExceptionReporter.e(
                IllegalStateException(
                "Request ${request.url}, " +
                    "it responds code ${response.code} with Body - ${response.bodyToString()}"
                )
            )
        }
    }
}
