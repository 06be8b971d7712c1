/*
 * Carries an image file path across processes as a Parcelable. writeToParcel stores the path as
 * one string, and CREATOR reads it back in the same order to rebuild the object. isInvalid treats
 * an empty path as unusable content.
 */
package com.ixtefen.sdk.android.share.model

import android.os.Parcel
import android.os.Parcelable

class ShareImageFileContent(val filePath: String) : ShareImageContent {

    override fun isInvalid(): Boolean {
        return filePath.isEmpty()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(filePath)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ShareImageFileContent> =
            object : Parcelable.Creator<ShareImageFileContent> {
                override fun createFromParcel(source: Parcel): ShareImageFileContent {
                    // A null string read from the parcel becomes an empty path, which isInvalid
                    // then reports as invalid.
                    return ShareImageFileContent(source.readString().orEmpty())
                }

                override fun newArray(size: Int): Array<ShareImageFileContent?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
