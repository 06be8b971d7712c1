package com.ixtefen.sdk.android.http

import okhttp3.Request

/**
 * Signs a request; the signature travels in the request's header.
 */
fun interface SignatureProvider {
    fun getSignature(request: Request): String
}
