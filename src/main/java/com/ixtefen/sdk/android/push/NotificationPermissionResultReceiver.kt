/*
 * Listens for the exact-alarm permission state-change broadcast and runs the actions queued since
 * the last broadcast. A single shared receiver is registered with the first activity that asks. It
 * is unregistered when that activity is destroyed, and the next register call creates a new one.
 */
package com.ixtefen.sdk.android.push

import android.app.Activity
import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.ixtefen.sdk.android.exts.whenDestroy
import com.ixtefen.sdk.android.log.Logger

/**
 * Use this Receiver to get the result of requesting the exact alarm scheduling permission
 * (Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Android 12+)
 */
internal class NotificationPermissionResultReceiver : BroadcastReceiver() {

    /**
     * Each action runs at most once; the list is cleared after every matching broadcast.
     */
    private val pendingActions: MutableList<Runnable> = mutableListOf()

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED -> { // for Android 12+
                pendingActions.forEach { it.run() }
                pendingActions.clear()
            }

            else -> Logger.e("Received unknown broadcast action in NotificationReceiver: ${intent.action}")
        }
    }

    companion object {
        private var receiver: NotificationPermissionResultReceiver? = null

        fun register(activity: Activity, action: Runnable) {
            // Later calls reuse the existing receiver and only queue their action, even when they
            // pass a different activity.
            val r = receiver ?: NotificationPermissionResultReceiver().apply {
                activity.registerReceiver(
                    this,
                    IntentFilter(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED)
                )

                // Actions still queued when the activity is destroyed are dropped together with
                // the receiver.
                whenDestroy(activity) {
                    unregister(activity)
                }
                receiver = this
            }
            r.pendingActions.add(action)
        }

        private fun unregister(activity: Activity) {
            receiver?.run {
                activity.unregisterReceiver(this)
                receiver = null
            }
        }
    }
}
