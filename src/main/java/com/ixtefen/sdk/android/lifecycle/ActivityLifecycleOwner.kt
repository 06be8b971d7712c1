/*
 * Mirrors one activity's callbacks into a LifecycleRegistry, so code can observe that activity
 * through the standard Lifecycle API. The constructor sets the starting state. Each callback then
 * moves the registry to the state that matches the activity event: for example, onActivityResumed
 * followed by onActivityPaused gives RESUMED, then STARTED.
 */
package com.ixtefen.sdk.android.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.ixtefen.sdk.android.exts.noOpDelegate

public open class ActivityLifecycleOwner(initialState: Lifecycle.State) :
    Application.ActivityLifecycleCallbacks by noOpDelegate(),
    LifecycleOwner {

    /**
     * Lazy because the registry is built with this owner and is first read during init.
     */
    private val lifecycleRegistry: LifecycleRegistry by lazy { LifecycleRegistry(this) }

    init {
        // DESTROYED is reached by stepping through CREATED, STARTED and RESUMED first. The
        // registry therefore arrives at it from a live state rather than straight from its initial
        // one.
        if (initialState == Lifecycle.State.DESTROYED) {
            val states = arrayOf(
                Lifecycle.State.CREATED,
                Lifecycle.State.STARTED,
                Lifecycle.State.RESUMED,
                Lifecycle.State.DESTROYED
            )
            states.forEach {
                lifecycleRegistry.currentState = it
            }
        } else {
            lifecycleRegistry.currentState = initialState
        }
    }

    public override fun getLifecycle(): Lifecycle = lifecycleRegistry

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
    }

    override fun onActivityStarted(activity: Activity) {
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
    }

    override fun onActivityResumed(activity: Activity) {
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
    }

    override fun onActivityPaused(activity: Activity) {
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
    }

    override fun onActivityStopped(activity: Activity) {
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
    }

    override fun onActivityDestroyed(activity: Activity) {
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
    }
}
