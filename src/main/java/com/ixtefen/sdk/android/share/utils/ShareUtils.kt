package com.ixtefen.sdk.android.share.utils

internal object ShareUtils {

    /**
     * The hashtag as platforms take it, "#" first ("game" gives "#game"); null for a blank one.
     */
    fun formatHashtag(hashtag: String?): String? {
        val tag = hashtag?.trim()?.trimStart('#')
        return if (tag.isNullOrEmpty()) null else "#$tag"
    }
}
