package com.ixtefen.sdk.android

/**
 * Receives the result of an asynchronous SDK call.
 */
fun interface Callback<T> {
    fun onResult(result: Result<T>)
}
