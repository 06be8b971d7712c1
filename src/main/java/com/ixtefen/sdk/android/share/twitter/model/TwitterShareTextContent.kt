/*
 * Tweet text paired with a flag for whether it can be edited. Builder supplies defaults, so build
 * never fails. The parcel holds the ShareTextContent, then the flag as an int.
 */
package com.ixtefen.sdk.android.share.twitter.model

import android.os.Parcel
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.model.ShareTextContent
import com.ixtefen.sdk.android.share.model.creator
import com.ixtefen.sdk.android.share.model.readContent

/**
 * A tweet's text, and whether the user may edit it in the share dialog.
 */
class TwitterShareTextContent private constructor(
    val text: ShareTextContent,
    val enableEditText: Boolean,
) : ShareContent {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(text, flags)
        // The boolean is written as 1 or 0, and the CREATOR treats only 1 as true.
        dest.writeInt(if (enableEditText) 1 else 0)
    }

    class Builder {
        /**
         * The default is an empty ShareTextContent, so text is never null even if text() is never
         * called.
         */
        private var text = ShareTextContent.Builder().build()
        private var enableEditText = false

        fun text(text: ShareTextContent) = apply { this.text = text }

        fun enableEditText(enableEditText: Boolean) = apply { this.enableEditText = enableEditText }

        fun build() = TwitterShareTextContent(text, enableEditText)
    }

    companion object {
        @JvmField
        val CREATOR = creator { TwitterShareTextContent(it.readContent<ShareTextContent>()!!, it.readInt() == 1) }
    }
}
