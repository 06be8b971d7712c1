package com.ixtefen.sdk.android.http

import okhttp3.Interceptor
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The security APIs, by path: every SDK client signs a request to a registered path
 * (FormUrlEncodedSignatureProvider, in RetrofitFactory.SIGNATURE_HEADER), so an API registers its
 * paths once before its first request and keeps the plain client.
 */
object SecurityApiRegistry {

    private val apis = CopyOnWriteArraySet<String>()
    private val signatureProvider = FormUrlEncodedSignatureProvider()

    fun register(apis: Collection<String>) {
        this.apis += apis
    }

    internal val signatureInterceptor = Interceptor { chain ->
        val request = chain.request()
        if (request.url.encodedPath in apis) {
            chain.proceed(
                request.newBuilder()
                    .header(RetrofitFactory.SIGNATURE_HEADER, signatureProvider.getSignature(request))
                    .build()
            )
        } else {
            chain.proceed(request)
        }
    }
}
