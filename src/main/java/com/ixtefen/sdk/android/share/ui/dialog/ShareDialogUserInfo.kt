package com.ixtefen.sdk.android.share.ui.dialog

/**
 * The signed-in user the dialog shows.
 */
data class ShareDialogUserInfo(
    val avatarUrl: String?,
    val name: String,
    val screenName: String,
)
