package com.ixtefen.sdk.android.model

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.google.gson.annotations.SerializedName

/**
 * The envelope of the SDK server's answers: code 0 with data, or an error code and message.
 */
class DataResponse<out T>(
    @SerializedName("code") val code: Int = 0,
    @SerializedName("data") val data: T,
    @SerializedName("error") val error: String? = null,
)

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
