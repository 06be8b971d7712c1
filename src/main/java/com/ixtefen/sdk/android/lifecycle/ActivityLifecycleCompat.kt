package com.ixtefen.sdk.android.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope as ownerLifecycleScope
import com.ixtefen.sdk.android.BuildEnv
import kotlinx.coroutines.CoroutineScope

object ActivityLifecycleCompat {

    /**
     * Calls back for the lifecycle events of this one activity, until it is destroyed. Android 10
     * and above register on the activity itself; older versions filter the application's events.
     */
    fun observeActivityLifecycle(activity: Activity, callback: Application.ActivityLifecycleCallbacks) {
        if (BuildEnv.Version.isAndroid10orAbove()) {
            activity.registerActivityLifecycleCallbacks(callback)
        } else {
            activity.application.registerActivityLifecycleCallbacks(ForOneActivity(activity, callback))
        }
    }

    private class ForOneActivity(
        private val activity: Activity,
        private val callback: Application.ActivityLifecycleCallbacks,
    ) : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(a: Activity, savedInstanceState: Bundle?) {
            if (a === activity) callback.onActivityCreated(a, savedInstanceState)
        }

        override fun onActivityStarted(a: Activity) {
            if (a === activity) callback.onActivityStarted(a)
        }

        override fun onActivityResumed(a: Activity) {
            if (a === activity) callback.onActivityResumed(a)
        }

        override fun onActivityPaused(a: Activity) {
            if (a === activity) callback.onActivityPaused(a)
        }

        override fun onActivityStopped(a: Activity) {
            if (a === activity) callback.onActivityStopped(a)
        }

        override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) {
            if (a === activity) callback.onActivitySaveInstanceState(a, outState)
        }

        override fun onActivityDestroyed(a: Activity) {
            if (a === activity) {
                callback.onActivityDestroyed(a)
                a.application.unregisterActivityLifecycleCallbacks(this)
            }
        }
    }
}

/**
 * Owner of an activity gone or never tracked: always DESTROYED.
 */
internal class DestroyedActivityLifecycleOwner : ActivityLifecycleOwner(Lifecycle.State.DESTROYED)

/**
 * Owner of an untracked activity still alive: INITIALIZED.
 */
internal class InitializedActivityLifecycleOwner : ActivityLifecycleOwner(Lifecycle.State.INITIALIZED)

/**
 * A scope cancelled when the activity is destroyed.
 */
fun Activity.getLifecycleScope(): CoroutineScope =
    ActivityLifecycleMonitor.getLifecycleOwner(this).ownerLifecycleScope

val Activity.lifecycleScope: CoroutineScope
    @JvmName("lifecycleScope") get() = getLifecycleScope()
