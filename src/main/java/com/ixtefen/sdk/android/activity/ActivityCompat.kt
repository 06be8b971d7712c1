package com.ixtefen.sdk.android.activity

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Activity results for any starting activity, not only those with an ActivityResultRegistry: the
 * started activity hands its result straight to the callback its starter registered.
 */
class ActivityCompat(private val activity: Activity) {

    /**
     * Ends the started activity as cancelled (RESULT_CANCELED, no data).
     */
    fun cancel() {
        finish(ActivityResult(Activity.RESULT_CANCELED, null))
    }

    /**
     * Ends the started activity with [result], which its starter's callback receives once.
     */
    fun finish(result: ActivityResult) {
        activity.setResult(result.resultCode, result.data)
        activity.finish()
        activity.intent?.getStringExtra(EXTRA_CALLBACK_KEY)
            ?.let { callbacks.remove(it) }
            ?.invoke(result)
    }

    companion object {
        private const val EXTRA_CALLBACK_KEY = "com.ixtefen.sdk.android.activity.CALLBACK_KEY"

        private val callbacks = ConcurrentHashMap<String, (ActivityResult) -> Unit>()

        /**
         * Starts [intent] from [activity]; [callback] gets the result the started activity
         * finishes with through [finish] or [cancel].
         */
        fun registerForActivityResult(activity: Activity, intent: Intent, callback: (ActivityResult) -> Unit) {
            val key = UUID.randomUUID().toString()
            callbacks[key] = callback
            activity.startActivity(intent.putExtra(EXTRA_CALLBACK_KEY, key))
        }
    }
}
