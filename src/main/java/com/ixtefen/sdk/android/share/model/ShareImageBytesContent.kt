package com.ixtefen.sdk.android.share.model

import android.os.Parcel

/**
 * An image given as its encoded bytes (PNG, JPEG); it is written to a file when shared.
 */
class ShareImageBytesContent(val bytes: ByteArray?) : ShareImageContent {

    override fun isInvalid(): Boolean = bytes == null || bytes.isEmpty()

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeByteArray(bytes)
    }

    companion object {
        @JvmField
        val CREATOR = creator { ShareImageBytesContent(it.createByteArray()) }
    }
}
