/*
 * Parcelable models for Facebook posts, stories and Reels, and for Messenger text. Each class's
 * writeToParcel writes its fields in a fixed order, and its CREATOR, built with the creator
 * helper, reads them back in that same order, so the two must change together. Image lists travel
 * as parcelable arrays and come back filtered to ShareImageContent. Required video or text is read
 * with !!, which holds because writeToParcel always writes a non-null value for those fields.
 */
package com.ixtefen.sdk.android.share.facebook.model

import android.os.Parcel
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.model.ShareImageContent
import com.ixtefen.sdk.android.share.model.ShareTextContent
import com.ixtefen.sdk.android.share.model.ShareVideoContent
import com.ixtefen.sdk.android.share.model.creator
import com.ixtefen.sdk.android.share.model.readContent

/**
 * Photos for a Facebook post, with one hashtag.
 */
class FacebookShareImageContent(val images: List<ShareImageContent>, val hashtag: String? = null) : ShareContent {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Written as an array so the CREATOR can read it with readParcelableArray; the images go
        // before the hashtag, as the read expects.
        dest.writeParcelableArray(images.toTypedArray(), flags)
        dest.writeString(hashtag)
    }

    companion object {
        @JvmField
        val CREATOR = creator {
            // A null array reads as empty, and filterIsInstance drops any element that is not a
            // ShareImageContent.
            @Suppress("DEPRECATION")
            val images = it.readParcelableArray(ShareImageContent::class.java.classLoader).orEmpty()
            FacebookShareImageContent(images.filterIsInstance<ShareImageContent>(), it.readString())
        }
    }
}

/**
 * A video for a Facebook post, with one hashtag.
 */
class FacebookShareVideoContent(val video: ShareVideoContent, val hashtag: String? = null) : ShareContent {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // writeParcelable also records the concrete class, so readContent can rebuild whichever
        // ShareVideoContent implementation was written.
        dest.writeParcelable(video, flags)
        dest.writeString(hashtag)
    }

    companion object {
        @JvmField
        val CREATOR = creator { FacebookShareVideoContent(it.readContent<ShareVideoContent>()!!, it.readString()) }
    }
}

/**
 * A Facebook story: a background video, a sticker over it, and the colours ("#RRGGBB") of its
 * top and bottom.
 */
class FacebookShareStoryContent(
    val backgroundVideo: ShareVideoContent?,
    val sticker: ShareImageContent?,
    val topBackgroundColor: String? = null,
    val bottomBackgroundColor: String? = null,
) : ShareContent {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Both may be null; writeParcelable accepts null, and readContent then returns null,
        // matching the nullable constructor parameters.
        dest.writeParcelable(backgroundVideo, flags)
        dest.writeParcelable(sticker, flags)
        dest.writeString(topBackgroundColor)
        dest.writeString(bottomBackgroundColor)
    }

    companion object {
        @JvmField
        val CREATOR = creator {
            // The reads follow the write order: video, sticker, top colour, bottom colour.
            FacebookShareStoryContent(it.readContent(), it.readContent(), it.readString(), it.readString())
        }
    }
}

/**
 * A video for Facebook Reels.
 */
class FacebookShareReelsContent(val video: ShareVideoContent) : ShareContent {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(video, flags)
    }

    companion object {
        @JvmField
        val CREATOR = creator { FacebookShareReelsContent(it.readContent<ShareVideoContent>()!!) }
    }
}

/**
 * A text with its link, sent in Messenger.
 */
class MessengerShareTextContent(val text: ShareTextContent) : ShareContent {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The only field, so the CREATOR's single readContent call must read it back.
        dest.writeParcelable(text, flags)
    }

    companion object {
        @JvmField
        val CREATOR = creator { MessengerShareTextContent(it.readContent<ShareTextContent>()!!) }
    }
}
