/*
 * Tweet content with a required video and optional text. Builder.build enforces the video, so the
 * CREATOR can assert it non-null when reading it back. Parcel order: video, then text, which may
 * be null.
 */
package com.ixtefen.sdk.android.share.twitter.model

import android.os.Parcel
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.model.creator
import com.ixtefen.sdk.android.share.model.readContent
import com.ixtefen.sdk.android.share.model.ShareVideoContent

/**
 * A tweet with one video and an optional text.
 */
class TwitterShareVideoContent private constructor(
    val video: ShareVideoContent,
    val text: TwitterShareTextContent?,
) : ShareContent {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(video, flags)
        // A null text is written as null by writeParcelable, and readContent returns null for it
        // in the CREATOR.
        dest.writeParcelable(text, flags)
    }

    class Builder {
        private var video: ShareVideoContent? = null
        private var text: TwitterShareTextContent? = null

        fun video(video: ShareVideoContent) = apply { this.video = video }

        fun text(text: TwitterShareTextContent?) = apply { this.text = text }

        /**
         * Throws when no video was given.
         */
        fun build() = TwitterShareVideoContent(requireNotNull(video) { "video is required" }, text)
    }

    companion object {
        /**
         * The video read uses !! because build refuses to create content without a video; the text
         * read stays nullable.
         */
        @JvmField
        val CREATOR = creator { TwitterShareVideoContent(it.readContent<ShareVideoContent>()!!, it.readContent()) }
    }
}
