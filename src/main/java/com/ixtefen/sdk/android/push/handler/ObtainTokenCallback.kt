/*
 * Connects a Callback<String> to a suspended coroutine. A successful result resumes the coroutine
 * with the token. Any other result cancels it, so the error details are dropped and the caller
 * sees a cancellation instead.
 */
package com.ixtefen.sdk.android.push.handler

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class ObtainTokenCallback(
    private val continuation: CancellableContinuation<String>
) : Callback<String> {
    override fun onResult(result: Result<String>) {
        when (result) {
            is Result.Success -> {
                // The isActive check skips resuming a coroutine that was already cancelled or
                // completed. The catch absorbs the IllegalStateException thrown when a concurrent
                // resume wins the race.
                if (continuation.isActive) {
                    try {
                        continuation.resume(result.data)
                    } catch (e: IllegalStateException) {
                    }
                }
            }
            else -> continuation.cancel()
        }
    }
}
