package com.ixtefen.sdk.android.log

/**
 * Reports exceptions that the SDK handles but that should be known: to the log, and from there to
 * the report handler.
 */
internal object ExceptionReporter {
    fun e(throwable: Throwable) {
        Logger.e(throwable)
    }
}
