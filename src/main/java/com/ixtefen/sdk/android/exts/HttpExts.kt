package com.ixtefen.sdk.android.exts

import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer
import retrofit2.HttpException

/**
 * The request body as text; empty when there is none.
 */
fun Request.bodyToString(): String {
    val body = body ?: return ""
    return Buffer().also { body.writeTo(it) }.readUtf8()
}

/**
 * The response body as text, read from a peek so the caller can still consume it; null when
 * there is no body.
 */
fun Response.bodyToString(): String? = body?.let { peekBody(Long.MAX_VALUE).string() }

/**
 * The request's parameters (query and form fields) sorted by name, as "a=1&b=2", values
 * unencoded.
 */
fun Request.parametersToSortedString(): String {
    val parameters = mutableListOf<Pair<String, String>>()
    for (name in url.queryParameterNames) {
        url.queryParameterValues(name).forEach { parameters += name to it.orEmpty() }
    }
    (body as? FormBody)?.let { form ->
        for (i in 0 until form.size) parameters += form.name(i) to form.value(i)
    }
    return parameters.sortedWith(compareBy({ it.first }, { it.second }))
        .joinToString("&") { "${it.first}=${it.second}" }
}

/**
 * Sets a header, dropping the characters OkHttp refuses in a header value instead of throwing.
 */
fun Request.Builder.safeHeader(name: String, value: String): Request.Builder =
    header(name, value.filter { it == '\t' || it in '\u0020'..'\u007e' })

fun String.toRequestBody(): RequestBody = toRequestBody("text/plain".toMediaTypeOrNull())

/**
 * The body of a successful response; an HTTP error or a missing body throws.
 */
fun <T> retrofit2.Response<T>.unwrap(): T = unwrap { it }

fun <T, R> retrofit2.Response<T>.unwrap(transform: (T) -> R): R {
    if (!isSuccessful) throw HttpException(this)
    val body = body() ?: throw MSDKError(CommonError.SERVER_ERROR.code, "empty response body")
    return transform(body)
}

/**
 * For responses that may have no body: a successful one gives [mapBody] of the body, or [empty]
 * when there is none.
 */
fun <T, R> retrofit2.Response<T>.unwrap(mapBody: (T) -> R, empty: () -> R): R {
    if (!isSuccessful) throw HttpException(this)
    return body()?.let(mapBody) ?: empty()
}
