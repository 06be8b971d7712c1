package com.ixtefen.sdk.android.share.twitter.api

import androidx.annotation.StringDef
import com.ixtefen.sdk.android.share.twitter.api.MediaCategory.Companion.AMPLIFY_VIDEO
import com.ixtefen.sdk.android.share.twitter.api.MediaCategory.Companion.DM_IMAGE
import com.ixtefen.sdk.android.share.twitter.api.MediaCategory.Companion.DM_VIDEO
import com.ixtefen.sdk.android.share.twitter.api.MediaCategory.Companion.SUBTITLES
import com.ixtefen.sdk.android.share.twitter.api.MediaCategory.Companion.TWEET_GIF
import com.ixtefen.sdk.android.share.twitter.api.MediaCategory.Companion.TWEET_IMAGE
import com.ixtefen.sdk.android.share.twitter.api.MediaCategory.Companion.TWEET_VIDEO
import kotlin.annotation.AnnotationRetention.SOURCE
import kotlin.annotation.AnnotationTarget.FUNCTION
import kotlin.annotation.AnnotationTarget.LOCAL_VARIABLE
import kotlin.annotation.AnnotationTarget.PROPERTY
import kotlin.annotation.AnnotationTarget.VALUE_PARAMETER

/**
 * Categories to uniquely identify the media that you are uploading.
 */
@StringDef(
    TWEET_IMAGE,
    TWEET_GIF,
    TWEET_VIDEO,
    AMPLIFY_VIDEO,
    DM_IMAGE,
    DM_VIDEO,
    SUBTITLES
)
/**
 * Source retention makes this a lint-only check: any String still compiles and is sent unchanged.
 */
@Retention(SOURCE)
@Target(
    FUNCTION,
    PROPERTY,
    VALUE_PARAMETER,
    LOCAL_VARIABLE
)
/**
 * These strings go out as media_category when an upload is initialized, so they must match the
 * API's values exactly.
 */
annotation class MediaCategory {
    companion object {
        /**
         * Used for images that cannot be animated.
         */
        const val TWEET_IMAGE = "tweet_image"

        /**
         * Used for images that are animated.
         */
        const val TWEET_GIF = "tweet_gif"

        /**
         * Used for videos.
         */
        const val TWEET_VIDEO = "tweet_video"

        /**
         * Used for amplify pre-roll creative upload.
         */
        const val AMPLIFY_VIDEO = "amplify_video"

        /**
         * Used for attaching images to a message sent through the Direct Message API.
         */
        const val DM_IMAGE = "dm_image"

        /**
         * Used for attaching videos to a message sent through the Direct Message API.
         */
        const val DM_VIDEO = "dm_video"

        /**
         * Used for attaching subtitles to video through the Media Metadata API.
         */
        const val SUBTITLES = "subtitles"
    }
}
