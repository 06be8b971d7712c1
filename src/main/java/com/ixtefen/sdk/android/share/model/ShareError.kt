package com.ixtefen.sdk.android.share.model

import com.ixtefen.sdk.android.model.MSDKError

/**
 * Errors of sharing (codes 4xxx).
 */
object ShareError {
    @JvmField val SHARE_FAILED = MSDKError(4001, "share failed")
}
