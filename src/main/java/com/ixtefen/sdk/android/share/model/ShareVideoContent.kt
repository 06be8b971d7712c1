package com.ixtefen.sdk.android.share.model

/**
 * A video to share, from a file or from a raw resource.
 */
interface ShareVideoContent : ShareContent {
    fun isInvalid(): Boolean
}
