package com.ixtefen.sdk.android.exts

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.lifecycle.ActivityLifecycleCompat
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformError
import com.ixtefen.sdk.android.permission.PermissionRequestActivity
import com.ixtefen.sdk.android.permission.PermissionResult
import com.ixtefen.sdk.android.permission.PermissionUtils
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.suspendCancellableCoroutine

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

/**
 * Starts the activity and waits for it to finish: its RESULT_OK gives Result.SUCCESS, anything
 * else USER_CANCELLED, and no activity to take the intent CANNOT_START_ACTIVITY. An activity that
 * is no ComponentActivity has no result registry: there, starting it is the success.
 */
suspend fun Activity.startActivityWithResult(intent: Intent): Result<String> {
    val registry = (this as? ComponentActivity)?.activityResultRegistry ?: return try {
        startActivity(intent)
        Result.SUCCESS
    } catch (e: ActivityNotFoundException) {
        Result.Failure(PlatformError.CANNOT_START_ACTIVITY.withCause(e))
    }
    return suspendCancellableCoroutine { continuation ->
        // registered by key, which (unlike registerForActivityResult) is allowed after the start
        lateinit var launcher: ActivityResultLauncher<Intent>
        launcher = registry.register(UUID.randomUUID().toString(), ActivityResultContracts.StartActivityForResult()) {
            launcher.unregister()
            continuation.resume(if (it.resultCode == Activity.RESULT_OK) Result.SUCCESS else Result.Failure(CommonError.USER_CANCELLED))
        }
        continuation.invokeOnCancellation { launcher.unregister() }
        val started = launcher.launchSafely(intent)
        if (started is Result.Failure) {
            launcher.unregister()
            continuation.resume(started)
        }
    }
}

/**
 * The scope of the activity behind this context, cancelled when it is destroyed; a context of no
 * activity gets a scope of its own on Main.
 */
val Context.coroutineScope: CoroutineScope
    get() {
        var context: Context? = this
        while (context is ContextWrapper) {
            if (context is Activity) return context.lifecycleScope
            context = context.baseContext
        }
        return MainScope()
    }
