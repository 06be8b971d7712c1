/*
 * Gson target for a posted tweet. Both fields stay empty strings when they are absent.
 */
package com.ixtefen.sdk.android.share.twitter.api

import com.google.gson.annotations.SerializedName

class PostTweetResponse {
    @SerializedName("id")
    val id: String = ""

    @SerializedName("text")
    val text: String = ""
}
