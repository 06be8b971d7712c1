/*
 * Generic Gson envelope with a nullable typed data payload and a nullable error list.
 */
package com.ixtefen.sdk.android.share.twitter.api

import com.google.gson.annotations.SerializedName

class TwitterApiResponse<T: Any?> {
    @SerializedName("data")
    var data: T? = null

    @SerializedName("errors")
    var errors: List<TwitterApiError>? = null

}
