/*
 * Tweet content with a required image and optional text. Builder.build enforces the image, so the
 * CREATOR can assert it non-null when reading it back. Parcel order: image, then text, which may
 * be null.
 */
package com.ixtefen.sdk.android.share.twitter.model

import android.os.Parcel
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.model.creator
import com.ixtefen.sdk.android.share.model.readContent
import com.ixtefen.sdk.android.share.model.ShareImageContent

/**
 * A tweet with one image and an optional text.
 */
class TwitterShareImageContent private constructor(
    val image: ShareImageContent,
    val text: TwitterShareTextContent?,
) : ShareContent {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(image, flags)
        // A null text is written as null by writeParcelable, and readContent returns null for it
        // in the CREATOR.
        dest.writeParcelable(text, flags)
    }

    class Builder {
        private var image: ShareImageContent? = null
        private var text: TwitterShareTextContent? = null

        fun image(image: ShareImageContent) = apply { this.image = image }

        fun text(text: TwitterShareTextContent?) = apply { this.text = text }

        /**
         * Throws when no image was given.
         */
        fun build() = TwitterShareImageContent(requireNotNull(image) { "image is required" }, text)
    }

    companion object {
        /**
         * The image read uses !! because build refuses to create content without an image; the
         * text read stays nullable.
         */
        @JvmField
        val CREATOR = creator { TwitterShareImageContent(it.readContent<ShareImageContent>()!!, it.readContent()) }
    }
}
