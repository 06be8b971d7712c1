package com.ixtefen.sdk.android.share.model

import android.os.Parcel

/**
 * A video of the app's raw resources; it is copied to a file on first share, whose path is kept.
 */
class ShareVideoResourceContent(val videoRes: Int) : ShareVideoContent {

    var cachedFilePath: String? = null

    override fun isInvalid(): Boolean = videoRes == 0

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(videoRes)
        dest.writeString(cachedFilePath)
    }

    companion object {
        @JvmField
        val CREATOR = creator { ShareVideoResourceContent(it.readInt()).apply { cachedFilePath = it.readString() } }
    }
}
