package com.ixtefen.sdk.android.share.utils

internal object ShareUtils {

    /**
     * The hashtag as platforms take it, "#" first ("game" gives "#game"); null for a blank one.
     */
    fun formatHashtag(hashtag: String?): String? {
        val tag = hashtag?.trim()?.trimStart('#')
        return if (tag.isNullOrEmpty()) null else "#$tag"
    }

    /**
     * A share's text as one line: the content, the link, then the hashtags, the empty ones left
     * out ("Hi", "", ["game"] give "Hi #game").
     */
    fun joinText(content: String, link: String, hashtags: List<String>): String =
        (listOf(content, link) + hashtags.mapNotNull { formatHashtag(it) })
            .filter { it.isNotEmpty() }
            .joinToString(" ")
}
