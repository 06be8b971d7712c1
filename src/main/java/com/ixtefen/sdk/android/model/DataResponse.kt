package com.ixtefen.sdk.android.model

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage

/**
 * A success with null data becomes a Failure carrying the transformer's error, else SERVER_ERROR,
 * with the response error message.
 */
fun <T : Any> Result<DataResponse<T?>>.transform(
    errorTransformer: (((DataResponse<T?>) -> MSDKError?)?) = null
): Result<T> = when (this) {
    is Result.Failure -> this
    is Result.Success -> data.run {
        (data?.let { Result.Success(it) } ?: Result.Failure((errorTransformer?.invoke(this) ?: CommonError.SERVER_ERROR).withCauseMessage(error)))
    }
}
