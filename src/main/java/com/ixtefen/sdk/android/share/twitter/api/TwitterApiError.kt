/*
 * Gson target for one API error entry. Absent fields keep their zero or empty-string defaults.
 */
package com.ixtefen.sdk.android.share.twitter.api

import com.google.gson.annotations.SerializedName

class TwitterApiError {

    @SerializedName("status")
    var status = 0

    @SerializedName("detail")
    var detail = ""

    @SerializedName("title")
    var title = ""

    @SerializedName("type")
    var type = ""

}
