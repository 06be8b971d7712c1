/*
 * Signs a request with a digest of its whole body string, keyed by the app key that
 * MetaDataProvider supplies on each call.
 */
package com.ixtefen.sdk.android.http

import com.ixtefen.sdk.android.exts.bodyToString
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.ixtefen.sdk.android.utils.SecurityUtils
import okhttp3.Request

/**
 * HMAC-SHA256 implementation.
 */
internal class BodySignatureProvider : SignatureProvider {
    override fun getSignature(request: Request): String {
        return SecurityUtils.hmacSha256Digest(MetaDataProvider.getAppKey(), request.bodyToString())
    }
}
