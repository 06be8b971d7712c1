/*
 * Gson request body for posting a tweet. A null or empty mediaId leaves media null. Otherwise
 * media carries that single id and no tagged users.
 */
package com.ixtefen.sdk.android.share.twitter.api

import com.google.gson.annotations.SerializedName

class TweetContent(text: String, mediaId: String?) {

    class AttachedMedia(@SerializedName("media_ids") val mediaIds: List<String>,
                        @SerializedName("tagged_user_ids") val taggedUserIds: List<String>?)

    @SerializedName("text")
    val text: String = text

    @SerializedName("media")
    val media = if (mediaId.isNullOrEmpty()) null else AttachedMedia(listOf(mediaId), null)
}
