/*
 * Runs a share inside its own activity. The static share method starts this activity with the
 * platform type and the parcelled content, and turns the activity's result back into a Result for
 * the callback. onCreate reads those extras, asks the platform's share components for a handler,
 * connects the handler's callback to finish, and starts the handler only on a fresh create. finish
 * encodes the outcome as RESULT_OK, or as RESULT_CANCELED with the MSDKError in the RESULT_ERROR
 * extra, which share decodes.
 */
package com.ixtefen.sdk.android.share.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.activity.ActivityCompat
import com.ixtefen.sdk.android.component.PlatformComponentManager
import com.ixtefen.sdk.android.exts.onBackPressed
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.share.ShareComponent
import com.ixtefen.sdk.android.share.model.ShareContent

/**
 * The screen a share runs in: it builds the platform's handler before it starts (the handlers
 * register for activity results when built) and finishes with the share's outcome.
 */
class ShareProxyActivity : AppCompatActivity() {

    companion object {

        /**
         * These keys are shared between share, which writes them, onCreate and finish, and the
         * result decoding; changing one means changing every use.
         */
        private const val EXTRA_PLATFORM_TYPE = "EXTRA_PLATFORM_TYPE"
        private const val EXTRA_CONTENT = "EXTRA_CONTENT"
        private const val RESULT_ERROR = "RESULT_ERROR"

        /**
         * Shares the content to the platform through its share component; the callback gets
         * Result.SUCCESS or the error (USER_CANCELLED when the screen closes without one).
         */
        fun share(activity: Activity, platformType: Int, content: ShareContent, callback: Callback<String>) {
            val intent = Intent(activity, ShareProxyActivity::class.java)
                .putExtra(EXTRA_PLATFORM_TYPE, platformType)
                .putExtra(EXTRA_CONTENT, content)
            // The lambda receives this activity's result once it finishes.
            ActivityCompat.registerForActivityResult(activity, intent) {
                // RESULT_OK counts as success whatever data comes with it.
                val result = if (it.resultCode == Activity.RESULT_OK) {
                    Result.SUCCESS
                } else {
                    // A non-OK result with no data, no error extra, or an extra of another type
                    // becomes USER_CANCELLED.
                    val error = it.data?.let { data ->
                        if (BuildEnv.Version.isAndroid13orAbove()) {
                            data.getSerializableExtra(RESULT_ERROR, MSDKError::class.java)
                        } else {
                            // The as? cast turns an extra of the wrong type into null, which then
                            // falls back to USER_CANCELLED.
                            @Suppress("DEPRECATION")
                            data.getSerializableExtra(RESULT_ERROR) as? MSDKError
                        }
                    } ?: CommonError.USER_CANCELLED
                    Result.Failure(error)
                }
                callback.onResult(result)
            }
        }
    }

    /**
     * Created with the activity and used by both back handling and finish to end the screen.
     */
    private val activityCompat = ActivityCompat(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses go to activityCompat.cancel instead of the default back behaviour.
        onBackPressed {
            activityCompat.cancel()
        }

        // The platform type defaults to 0 when the extra is missing.
        val platformType = intent.getIntExtra(EXTRA_PLATFORM_TYPE, 0)
        val content = if (BuildEnv.Version.isAndroid13orAbove()) {
            intent.getParcelableExtra(EXTRA_CONTENT, ShareContent::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(EXTRA_CONTENT) as? ShareContent
        }
        // Without content there is nothing to share, so the activity finishes at once with
        // INVALID_PARAMETERS.
        if (content == null) {
            finish(Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage("no content")))
            return
        }
        // The first component that returns a handler wins. The activity is passed as both the
        // Activity and the ActivityResultCaller, and building the handler here in onCreate lets
        // its launchers register before the activity starts.
        val handler = PlatformComponentManager.getComponents(platformType, ShareComponent::class)
            .firstNotNullOfOrNull { it.buildShareContentHandler(platformType, content, this, this) }
        if (handler == null) {
            finish(Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage("platform $platformType cannot share $content")))
            return
        }
        // The callback is wired on every create, recreation included, so results that arrive after
        // a recreation still reach this instance's finish.
        handler.callback = Callback { finish(it) }
        // The content is set directly because a recreated activity skips start, yet later steps
        // still read it from the handler.
        handler.content = content
        // A recreated screen keeps its handler's flow (its results still come back); it is not
        // started twice.
        if (savedInstanceState == null) {
            handler.start(content)
        }
    }

    private fun finish(result: Result<String>) {
        // Only a Failure adds the error extra. For example, Failure(INVALID_PARAMETERS) gives
        // RESULT_CANCELED plus that error, which share reads back; success gives RESULT_OK with
        // empty data.
        val data = Intent().apply { (result as? Result.Failure)?.let { putExtra(RESULT_ERROR, it.error) } }
        activityCompat.finish(ActivityResult(if (result is Result.Failure) Activity.RESULT_CANCELED else Activity.RESULT_OK, data))
    }
}
