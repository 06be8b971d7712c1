/*
 * Immutable text content whose fields are never null. Builder turns null arguments into empty
 * values, and the CREATOR does the same for null reads. The parcel order is content, link, then
 * the hashtag list.
 */
package com.ixtefen.sdk.android.share.model

import android.os.Parcel

/**
 * A text with an optional link and hashtags; a null given to the builder reads as empty.
 */
class ShareTextContent private constructor(
    val content: String,
    val link: String,
    val hashtags: List<String>,
) : ShareContent {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(content)
        dest.writeString(link)
        dest.writeStringList(hashtags)
    }

    class Builder {
        private var content = ""
        private var link = ""
        private var hashtags = emptyList<String>()

        fun content(content: String?) = apply { this.content = content.orEmpty() }

        fun link(link: String?) = apply { this.link = link.orEmpty() }

        /**
         * Nulls are dropped, so hashtags("a", null, "b") gives ["a", "b"]; each call replaces the
         * earlier list.
         */
        fun hashtags(vararg hashtags: String?) = apply { this.hashtags = hashtags.filterNotNull() }

        fun build() = ShareTextContent(content, link, hashtags)
    }

    companion object {
        @JvmField
        val CREATOR = creator {
            // Each orEmpty keeps fields non-null even if a null is read back from the parcel.
            ShareTextContent(it.readString().orEmpty(), it.readString().orEmpty(), it.createStringArrayList().orEmpty())
        }
    }
}
