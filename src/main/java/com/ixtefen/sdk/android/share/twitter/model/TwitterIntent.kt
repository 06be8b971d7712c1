package com.ixtefen.sdk.android.share.twitter.model

import android.content.Intent
import android.net.Uri
import com.ixtefen.sdk.android.share.utils.ShareUtils

/**
 * The Twitter app's compose screen, as an ACTION_SEND to its package: the text, link and hashtags
 * as one text, the image or video as the stream it may read.
 */
class TwitterIntent private constructor() {

    class Builder {
        private var text = ""
        private var url = ""
        private var hashtags = emptyList<String>()
        private var image: Uri? = null
        private var video: Uri? = null

        fun text(text: String) = apply { this.text = text }

        fun url(url: String) = apply { this.url = url }

        fun hashtags(hashtags: List<String>) = apply { this.hashtags = hashtags }

        fun image(image: Uri) = apply { this.image = image }

        fun video(video: Uri) = apply { this.video = video }

        fun build(): Intent = Intent(Intent.ACTION_SEND).apply {
            setPackage(TWITTER_PACKAGE)
            putExtra(Intent.EXTRA_TEXT, ShareUtils.joinText(text, url, hashtags))
            val media = image ?: video
            type = when {
                image != null -> "image/*"
                video != null -> "video/*"
                else -> "text/plain"
            }
            if (media != null) {
                putExtra(Intent.EXTRA_STREAM, media)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
    }

    private companion object {
        const val TWITTER_PACKAGE = "com.twitter.android"
    }
}
