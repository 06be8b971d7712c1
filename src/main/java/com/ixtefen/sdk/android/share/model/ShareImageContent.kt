package com.ixtefen.sdk.android.share.model

/**
 * An image to share, from a file or from bytes.
 */
interface ShareImageContent : ShareContent {
    fun isInvalid(): Boolean
}
