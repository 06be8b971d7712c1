/*
 * Gson target for an upload's processing status. Counters default to zero, and state defaults to
 * UNKNOWN when the JSON omits it.
 */
package com.ixtefen.sdk.android.share.twitter.api

import com.google.gson.annotations.SerializedName

class MediaUploadProcessingInfo {

    @SerializedName("check_after_secs")
    var checkAfterSecs: Long = 0

    @SerializedName("progress_percent")
    var progressPercent: Int = 0

    @MediaUploadState
    @SerializedName("state")
    var state: String = MediaUploadState.UNKNOWN

}
