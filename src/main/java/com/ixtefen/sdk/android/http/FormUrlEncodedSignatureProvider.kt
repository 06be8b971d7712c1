/*
 * Signs a form request with a digest of its parameters, as rendered in sorted order by
 * parametersToSortedString, keyed by the app key. Raw body bytes are not signed here.
 */
package com.ixtefen.sdk.android.http

import com.ixtefen.sdk.android.exts.parametersToSortedString
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.ixtefen.sdk.android.utils.SecurityUtils
import okhttp3.Request

/**
 * HMAC-SHA256 implementation.
 */
internal class FormUrlEncodedSignatureProvider : SignatureProvider {
    override fun getSignature(request: Request): String {
        return SecurityUtils.hmacSha256Digest(MetaDataProvider.getAppKey(), request.parametersToSortedString())
    }
}
