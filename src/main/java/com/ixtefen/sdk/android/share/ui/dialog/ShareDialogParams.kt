package com.ixtefen.sdk.android.share.ui.dialog

import android.net.Uri
import com.ixtefen.sdk.android.share.model.ShareTextContent

/**
 * What the share dialog shows: the user, the text to edit (unless [enableEditText] is false) with
 * at most [maxTextCount] characters, the image or video, and the platform's icon (tinted) and
 * send button text.
 */
data class ShareDialogParams(
    val userInfo: ShareDialogUserInfo?,
    val prefillText: ShareTextContent?,
    val shareIconResId: Int,
    val shareIconTintResId: Int,
    val shareButtonTextResId: Int,
    val enableEditText: Boolean?,
    val maxTextCount: Int,
    val imageUri: Uri? = null,
    val verifiedVideoUri: Uri? = null,
)
