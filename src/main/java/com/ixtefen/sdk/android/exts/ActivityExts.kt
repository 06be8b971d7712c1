package com.ixtefen.sdk.android.exts

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Intent
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.lifecycle.ActivityLifecycleCompat
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.permission.PermissionRequestActivity
import com.ixtefen.sdk.android.permission.PermissionResult
import com.ixtefen.sdk.android.permission.PermissionUtils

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

/**
 * Asks the user for the permissions and calls back with each one's answer. Below Android 6 they
 * were granted at install, so the answer is their state.
 */
fun Activity.requestForPermissions(permissions: Array<String>, callback: (List<PermissionResult>?) -> Unit) {
    if (BuildEnv.Version.isAndroid6orAbove()) {
        PermissionRequestActivity.start(this, permissions, callback)
    } else {
        callback(permissions.map { PermissionResult(it, PermissionUtils.checkPermissionGranted(this, it)) })
    }
}

/**
 * Starts the activity; when none can take the intent it is logged, not thrown.
 */
fun Activity.startActivitySafely(intent: Intent) {
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Logger.e(e)
    }
}
