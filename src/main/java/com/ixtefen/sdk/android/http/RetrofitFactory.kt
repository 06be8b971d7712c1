package com.ixtefen.sdk.android.http

import com.ixtefen.sdk.android.gson.GsonFactory
import okhttp3.Interceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitFactory {

    const val SIGNATURE_HEADER = "X-MSDK-Signature"

    /**
     * A client for one type of API, with the SDK's interceptor chain; built on each call, so it
     * follows the current configs.
     */
    fun getRetrofit(type: ApiHostType): Retrofit = build(type)

    /**
     * Same, with every request signed: the provider's signature goes into [SIGNATURE_HEADER].
     */
    fun createSignatureRetrofit(type: ApiHostType, signatureProvider: SignatureProvider): Retrofit =
        build(type, Interceptor { chain ->
            val request = chain.request()
            chain.proceed(
                request.newBuilder()
                    .header(SIGNATURE_HEADER, signatureProvider.getSignature(request))
                    .build()
            )
        })

    private fun build(type: ApiHostType, vararg interceptors: Interceptor): Retrofit =
        Retrofit.Builder()
            .baseUrl(ApiHostManager.getBaseUrl(type))
            .client(HttpClientManager.buildClient(*interceptors).build())
            .addConverterFactory(GsonConverterFactory.create(GsonFactory.gson))
            .build()
}
