package com.ixtefen.sdk.android.exts

import android.app.Activity
import android.app.Application
import com.ixtefen.sdk.android.lifecycle.ActivityLifecycleCompat

/**
 * Runs the block once, when the activity is destroyed; at once when it already is.
 */
fun Activity.whenDestroy(block: () -> Unit) = whenDestroy(this, block)

@JvmName("whenActivityDestroy")
fun whenDestroy(activity: Activity, block: () -> Unit) {
    if (activity.isDestroyed) {
        block()
        return
    }
    ActivityLifecycleCompat.observeActivityLifecycle(
        activity = activity,
        callback = object : Application.ActivityLifecycleCallbacks by noOpDelegate() {
            override fun onActivityDestroyed(activity: Activity) {
                block()
            }
        }
    )
}
