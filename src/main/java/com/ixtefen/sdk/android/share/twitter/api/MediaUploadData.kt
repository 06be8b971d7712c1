/*
 * Gson target for the data of a media upload reply. Any field missing from the JSON keeps its
 * default of zero or an empty string.
 */
package com.ixtefen.sdk.android.share.twitter.api

import com.google.gson.annotations.SerializedName

class MediaUploadData {

    @SerializedName("expires_after_secs")
    var expiresAfterSecs: Long = 0

    @SerializedName("id")
    var mediaId: String = ""

    @SerializedName("media_key")
    var mediaKey: String = ""

    /**
     * Stays null when the reply carries no processing block.
     */
    @SerializedName("processing_info")
    var processingInfo: MediaUploadProcessingInfo? = null

    @SerializedName("size")
    var size: Long = 0
}
