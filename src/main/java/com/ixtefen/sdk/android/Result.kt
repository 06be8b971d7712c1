package com.ixtefen.sdk.android

import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import kotlinx.coroutines.CancellationException

/**
 * Outcome of an SDK call: the data on success, the error otherwise.
 */
sealed class Result<out T> {

    class Success<out T>(val data: T) : Result<T>() {
        override fun toString() = "Success($data)"
    }

    class Failure(cause: MSDKError) : Result<Nothing>() {
        val error: MSDKError = cause

        override fun toString() = "Failure(${error.localizedMessage})"
    }

    fun isSuccess(): Boolean = this is Success

    /**
     * The data of a Success; a Failure throws its error.
     */
    fun unwrap(): T = when (this) {
        is Success -> data
        is Failure -> throw error
    }

    fun getOrNull(): T? = (this as? Success)?.data

    inline fun <R> map(transform: (T) -> R): Result<R> = when (this) {
        is Success -> Success(transform(data))
        is Failure -> this
    }

    inline fun <R> flatMap(transform: (T) -> Result<R>): Result<R> = when (this) {
        is Success -> transform(data)
        is Failure -> this
    }

    /**
     * The error of a Failure, null for a Success.
     */
    fun getErrorInfo(): MSDKError? = (this as? Failure)?.error

    companion object {
        @JvmField
        val SUCCESS: Result<String> = Success("")
    }
}

/**
 * Runs the block and turns what it throws into a Failure: an MSDKError as it is, anything else
 * as UNKNOWN_ERROR with the throwable as cause. Cancellation is not caught.
 */
inline fun <T> runCatchingError(block: () -> T): Result<T> = try {
    Result.Success(block())
} catch (e: CancellationException) {
    throw e
} catch (e: Throwable) {
    Result.Failure(e.toMSDKError())
}

fun <T> runCatchingErrorBlocking(block: () -> T): Result<T> = runCatchingError(block)

@PublishedApi
internal fun Throwable.toMSDKError(): MSDKError = when (this) {
    is MSDKError -> this
    is java.io.IOException -> MSDKError(CommonError.NETWORK_EXCEPTION.code, message.orEmpty(), this)
    else -> MSDKError(CommonError.UNKNOWN_ERROR.code, message.orEmpty(), this)
}
