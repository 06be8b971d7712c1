/*
 * Immutable parcelable story content. Because the constructor is private, apps create it only
 * through Builder, while the CREATOR calls the constructor directly. Builder collects stickers in
 * the order they are added and keeps the last value set for each other field. writeToParcel and
 * the CREATOR share one field order: stickers, video, top colour, bottom colour.
 */
package com.ixtefen.sdk.android.share.instagram.model

import android.os.Parcel
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.model.ShareImageContent
import com.ixtefen.sdk.android.share.model.ShareVideoContent
import com.ixtefen.sdk.android.share.model.creator
import com.ixtefen.sdk.android.share.model.readContent

/**
 * An Instagram story: a background video, stickers over it (in the order added), and the
 * colours ("#RRGGBB") of its top and bottom.
 */
class InstagramShareStoryContent private constructor(
    val stickers: List<ShareImageContent>,
    val backgroundVideo: ShareVideoContent?,
    val topBackgroundColor: String?,
    val bottomBackgroundColor: String?,
) : ShareContent {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The sticker list is written as an array so the CREATOR can read it with
        // readParcelableArray, and it comes first.
        dest.writeParcelableArray(stickers.toTypedArray(), flags)
        dest.writeParcelable(backgroundVideo, flags)
        dest.writeString(topBackgroundColor)
        dest.writeString(bottomBackgroundColor)
    }

    class Builder {
        /**
         * This list grows with every sticker call and is never cleared, so one Builder accumulates
         * stickers across builds.
         */
        private val stickers = mutableListOf<ShareImageContent>()
        private var backgroundVideo: ShareVideoContent? = null
        private var topBackgroundColor: String? = null
        private var bottomBackgroundColor: String? = null

        /**
         * Adds a sticker; each call adds one more.
         */
        fun sticker(sticker: ShareImageContent) = apply { stickers += sticker }

        /**
         * A later call replaces the earlier video.
         */
        fun backgroundVideo(video: ShareVideoContent) = apply { backgroundVideo = video }

        fun topBackgroundColor(color: String?) = apply { topBackgroundColor = color }

        fun bottomBackgroundColor(color: String?) = apply { bottomBackgroundColor = color }

        /**
         * toList takes a snapshot, so stickers added after build do not change content that was
         * already built.
         */
        fun build() = InstagramShareStoryContent(stickers.toList(), backgroundVideo, topBackgroundColor, bottomBackgroundColor)
    }

    companion object {
        @JvmField
        val CREATOR = creator {
            // A null array reads as empty, and elements that are not ShareImageContent are
            // dropped.
            @Suppress("DEPRECATION")
            val stickers = it.readParcelableArray(ShareImageContent::class.java.classLoader).orEmpty()
            InstagramShareStoryContent(stickers.filterIsInstance<ShareImageContent>(), it.readContent(), it.readString(), it.readString())
        }
    }
}
