/*
 * Gson request body that starts a media upload. It gives the media category, media type and total
 * byte size. Under Gson's default settings, a null additionalOwners is left out of the JSON.
 */
package com.ixtefen.sdk.android.share.twitter.api

import com.google.gson.annotations.SerializedName

class MediaInitializeRequest(
    @MediaCategory
    @SerializedName("media_category")
    val mediaCategory: String,
    @SerializedName("media_type")
    val mediaType: String,
    @SerializedName("total_bytes")
    val totalBytes: Long,
    @SerializedName("additional_owners")
    val additionalOwners: List<String>? = null
)
