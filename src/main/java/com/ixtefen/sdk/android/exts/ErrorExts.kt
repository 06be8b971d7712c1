package com.ixtefen.sdk.android.exts

import com.ixtefen.sdk.android.model.MSDKError

/**
 * The same error (same code and message) with a cause that carries the given message; null keeps
 * the cause it has.
 */
fun MSDKError.withCauseMessage(message: String? = null): MSDKError =
    if (message == null) copy() else copy(errorCause = Throwable(message))

@JvmName("errorWithCauseMessage")
fun withCauseMessage(commonError: MSDKError, message: String): MSDKError =
    commonError.withCauseMessage(message)

fun MSDKError.withCause(cause: Throwable?): MSDKError =
    if (cause == null) copy() else copy(errorCause = cause)
