/*
 * Gives any Activity a LifecycleOwner. Activities that already are one are returned as they are.
 * Others get an ActivityLifecycleOwner, created in onActivityCreated and kept in a map until
 * onActivityDestroyed removes it. Lookups for activities missing from the map fall back to one of
 * two shared owners, chosen by whether the activity is finishing or destroyed.
 */
package com.ixtefen.sdk.android.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.ixtefen.sdk.android.exts.noOpDelegate

// Callbacks not overridden here fall through to a no-op delegate.
internal object ActivityLifecycleMonitor : Application.ActivityLifecycleCallbacks by noOpDelegate() {

    private lateinit var destroyedOwner: LifecycleOwner

    private lateinit var initializedOwner: LifecycleOwner

    /**
     * Keys are "qualifiedName:hashCode", built the same way in all three methods so that entries
     * match. Anonymous or local activity classes have no qualified name, so their key starts with
     * an empty name part.
     */
    private val owners = mutableMapOf<String, LifecycleOwner>()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (activity !is LifecycleOwner) {
            val className = activity::class.qualifiedName ?: ""
            val id = "$className:${activity.hashCode()}"
            val delegate = ActivityLifecycleOwner(Lifecycle.State.CREATED)
            ActivityLifecycleCompat.observeActivityLifecycle(activity, delegate)
            owners[id] = delegate
        }
        // Both fallback owners are created on the first onActivityCreated. Until that has run,
        // getLifecycleOwner must not reach them, or the lateinit access throws.
        if (!::destroyedOwner.isInitialized) {
            destroyedOwner = DestroyedActivityLifecycleOwner()
        }
        if (!::initializedOwner.isInitialized) {
            initializedOwner = InitializedActivityLifecycleOwner()
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        val className = activity::class.qualifiedName ?: ""
        val id = "$className:${activity.hashCode()}"
        owners.remove(id)
    }

    fun getLifecycleOwner(activity: Activity): LifecycleOwner {
        if (activity is LifecycleOwner) return activity
        val className = activity::class.qualifiedName ?: ""
        val id = "$className:${activity.hashCode()}"
        return owners[id] ?: if (!activity.isDestroyed && !activity.isFinishing) {
            initializedOwner
        } else {
            destroyedOwner
        }
    }
}
