package com.ixtefen.sdk.android.http

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * A request that fails to connect, or answers 5xx, is sent once more to the backup host of its
 * URL, when there is one; the backup's answer (or failure) is then the request's.
 */
internal class BackupHostInterceptor(private val finder: BackupHostFinder) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val backupHost = finder.find(request.url.toString())
            ?: return chain.proceed(request)
        val backupRequest = request.newBuilder().url(request.url.newBuilder().host(backupHost).build()).build()
        val response = try {
            chain.proceed(request)
        } catch (e: IOException) {
            return chain.proceed(backupRequest)
        }
        if (response.code in 500..599) {
            response.close()
            return chain.proceed(backupRequest)
        }
        return response
    }
}
