package com.ixtefen.sdk.android.share.ui.dialog

import android.net.Uri

/**
 * What the user sends from the share dialog.
 */
data class ShareDialogContent(
    val text: String,
    val imageUri: Uri?,
    val videoUri: Uri?,
)
