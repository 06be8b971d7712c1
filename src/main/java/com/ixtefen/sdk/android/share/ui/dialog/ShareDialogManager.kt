package com.ixtefen.sdk.android.share.ui.dialog

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.R
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.image.LoadImageJob
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.share.model.ShareTextContent
import com.ixtefen.sdk.android.share.utils.ShareUtils
import com.ixtefen.sdk.android.utils.ImageTarget
import com.ixtefen.sdk.android.utils.UriUtils
import com.ixtefen.sdk.android.widget.BaseDialog
import com.ixtefen.sdk.android.widget.LoadingDialog
import kotlinx.coroutines.launch

/**
 * The SDK's own share dialog, for platforms whose app is missing: the user, the text to post with
 * the characters left, the image or video, and the send button. The outcome (sent, failed, or
 * USER_CANCELLED when the dialog is cancelled) goes to the callback's onResult.
 */
class ShareDialogManager(private val activity: FragmentActivity) {

    interface Callback {
        /**
         * Sends what the user confirmed; the dialog waits for it.
         */
        suspend fun onSendAsync(content: ShareDialogContent): Result<String>

        /**
         * Characters left of [maxCharCount] for the text, as the platform counts them; below 0
         * the text cannot be sent.
         */
        fun getRemainingCharCount(text: String, maxCharCount: Int): Int

        fun onResult(result: Result<String>)
    }

    private var callback: Callback? = null

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    /**
     * Shows the dialog with the params the provider gives (a loading indicator while it works);
     * none fail the share with INVALID_PARAMETERS.
     */
    fun show(paramsProvider: suspend () -> ShareDialogParams?) {
        activity.lifecycleScope.launch {
            val loading = LoadingDialog(activity).apply { showSafely() }
            val params = paramsProvider()
            loading.dismiss()
            if (params == null) {
                callback?.onResult(Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage("nothing to share")))
            } else {
                ShareEditDialog(params).showSafely()
            }
        }
    }

    /**
     * The text the dialog starts with: the content, the link, then the hashtags.
     */
    private fun ShareTextContent.toPrefillText(): String = ShareUtils.joinText(content, link, hashtags)

    private inner class ShareEditDialog(private val params: ShareDialogParams) : BaseDialog(activity) {

        override fun onCreate(savedInstanceState: Bundle?) {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            super.onCreate(savedInstanceState)
            setContentView(R.layout.msdk_share_dialog)
            setOnCancelListener {
                callback?.onResult(Result.Failure(CommonError.USER_CANCELLED.withCauseMessage(null)))
            }

            view<ImageView>(R.id.ivShareIcon).apply {
                setImageResource(params.shareIconResId)
                ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(ContextCompat.getColor(context, params.shareIconTintResId)))
            }
            params.userInfo?.let { user ->
                LoadImageJob(view(R.id.ivAvatar))
                    .load(ImageTarget(user.avatarUrl?.let(Uri::parse), ColorDrawable(Color.LTGRAY), isCircular = true))
                view<TextView>(R.id.tvName).text = user.name
                view<TextView>(R.id.tvScreenName).text = "@${user.screenName}"
            }

            val text = view<EditText>(R.id.etText)
            val remaining = view<TextView>(R.id.tvRemaining)
            val send = view<Button>(R.id.btnSend)
            send.setText(params.shareButtonTextResId)
            text.doAfterTextChanged {
                val count = callback?.getRemainingCharCount(it.toString(), params.maxTextCount) ?: params.maxTextCount
                remaining.text = count.toString()
                remaining.setTextColor(if (count < 0) Color.RED else Color.GRAY)
                send.isEnabled = count >= 0
            }
            text.setText(params.prefillText?.toPrefillText().orEmpty())
            text.isEnabled = params.enableEditText != false

            val media = view<ImageView>(R.id.ivMedia)
            media.visibility = if (params.imageUri != null || params.verifiedVideoUri != null) View.VISIBLE else View.GONE
            // read anew each time (not cached): a game may share a new picture at the same path
            activity.lifecycleScope.launch {
                params.imageUri?.let { media.setImageBitmap(UriUtils.imageUriToBitmap(it)) }
                params.verifiedVideoUri?.let { media.setImageBitmap(UriUtils.videoUriToBitmap(it)) }
            }

            send.setOnClickListener {
                send.isEnabled = false
                setCancelable(false)
                activity.lifecycleScope.launch {
                    val loading = LoadingDialog(activity).apply { showSafely() }
                    val content = ShareDialogContent(text.text.toString(), params.imageUri, params.verifiedVideoUri)
                    val result = callback?.onSendAsync(content) ?: Result.Failure(CommonError.UNSUPPORTED_OPERATION)
                    loading.dismiss()
                    dismiss()
                    callback?.onResult(result)
                }
            }
        }

        private fun <T : View> view(id: Int): T = findViewById<T>(id)!!
    }
}
