/*
 * Schedules, tracks and cancels local notifications as alarms that fire a PendingIntent built by
 * LocalNotificationReceiver. scheduleLocalNotification first checks the time and the alarm
 * service. It then registers the notification in a shared id-keyed map, makes sure notification
 * permission is granted (asking if the strategy allows), and hands off to
 * scheduleExactNotification. That method tries an exact alarm, then asking for the exact-alarm
 * permission, then an inexact alarm, in that order. Permission results from the settings screen
 * arrive through NotificationPermissionResultReceiver, so listeners are registered before the
 * settings page is opened.
 */
package com.ixtefen.sdk.android.push

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.app.AlarmManagerCompat
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.getNotificationManager
import com.ixtefen.sdk.android.exts.requestForPermissions
import com.ixtefen.sdk.android.exts.startActivitySafely
import com.ixtefen.sdk.android.exts.toIntOrElse
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.permission.PermissionUtils
import com.ixtefen.sdk.android.push.model.MessageNotification
import com.ixtefen.sdk.android.utils.MetaDataProvider
import java.util.Random
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * The activity is used for permission checks, permission requests, launching settings screens and
 * registering the broadcast receiver.
 */
class LocalNotificationManager(private val activity: Activity) {

    private val notificationManager by lazy {
        MSDK.application.getNotificationManager()
    }

    /**
     * The safe cast leaves this null when the service is missing; scheduleLocalNotification
     * rejects that case early, so later `!!` uses depend on that check.
     */
    private val alarmManager by lazy {
        MSDK.application.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
    }

    fun scheduleLocalNotification(
        info: MessageNotification,
        timestampInSecond: Long,
        strategy: LocalNotificationStrategy,
        callback: Callback<String>
    ) {

        // Compares whole epoch seconds, so a timestamp equal to the current second is rejected.
        // For example, at 1000.9 s the current value is 1000, and a timestamp of 1000 fails.
        if (timestampInSecond <= System.currentTimeMillis() / 1000) {
            Logger.i("Invalid timestamp")
            callback.onResult(
                Result.Failure(
                    withCauseMessage(
                        CommonError.INVALID_PARAMETERS,
                        "the timestamp must be greater than current time"
                    )
                )
            )
            return
        }

        if (alarmManager == null) {
            callback.onResult(
                Result.Failure(
                    withCauseMessage(
                        CommonError.UNSUPPORTED_OPERATION,
                        "Alarm Service is not available"
                    )
                )
            )
            return
        }

        // For example, 120 seconds becomes 120000 ms, the unit AlarmManager expects.
        val timeInMillis = TimeUnit.SECONDS.toMillis(timestampInSecond)
        // This registers the notification in the shared map, replacing any earlier one with the
        // same id, before any permission check runs.
        val notificationIntent = createNotificationIntent(info)

        // Below Android 13 this is always true, so the first branch is taken.
        if (isNotificationPermissionGranted()) {
            callback.onResult(
                scheduleExactNotification(timeInMillis, notificationIntent, strategy)
            )
        } else if (strategy.requestNotificationPermissionIfNotGranted) {
            // A refused permission is the result; once granted, the scheduling result is.
            requestNotificationPermission {
                if (it is Result.Success) {
                    callback.onResult(scheduleExactNotification(timeInMillis, notificationIntent, strategy))
                } else {
                    callback.onResult(it)
                }
            }
        } else {
            callback.onResult(
                Result.Failure(
                    withCauseMessage(
                        CommonError.UNSUPPORTED_OPERATION,
                        "notification permission is not granted"
                    )
                )
            )
        }
    }

    // Schedules an exact alarm if allowed, otherwise follows the given strategy
    private fun scheduleExactNotification(
        timeInMillis: Long,
        notificationIntent: PendingIntent,
        strategy: LocalNotificationStrategy
    ): Result<String> {
        Logger.d("$TAG Alarm ${System.currentTimeMillis()} $timeInMillis")
        // Each branch is tried in turn. The permission-request branch reports SUCCESS at once,
        // although the alarm is only set later, and only if the user grants access before the
        // target time.
        return if (isExactNotificationAllowed()) {
            AlarmManagerCompat.setExact(
                alarmManager!!,
                AlarmManager.RTC_WAKEUP,
                timeInMillis,
                notificationIntent
            )
            Result.SUCCESS
        } else if (
            strategy.requestExactSchedulingPermissionIfNotGranted &&
            BuildEnv.Version.isAndroid12orAbove()
        ) {
            // The listener must be queued before the settings screen opens, or the state-change
            // broadcast could arrive with nothing to run.
            registerPermissionListener(timeInMillis, notificationIntent)
            requestExactAlarmPermission()
            Result.SUCCESS
        } else if (strategy.fallbackToInExactMode) {
            // Inaccurate time fallback
            alarmManager!!.set(AlarmManager.RTC_WAKEUP, timeInMillis, notificationIntent)
            Result.SUCCESS
        } else {
            Result.Failure(
                withCauseMessage(
                    CommonError.UNSUPPORTED_OPERATION,
                    "cannot schedule current notification"
                )
            )
        }
    }

    private fun createNotificationIntent(info: MessageNotification): PendingIntent {
        // An earlier notification with the same id has its alarm, PendingIntent and shown
        // notification cancelled, so an id maps to one alarm at most.
        val previousNotification = pendingNotifications[info.id]
        previousNotification?.run {
            cancelLocalNotification(previousNotification.id)
        }
        pendingNotifications[info.id] = info
        return LocalNotificationReceiver.createPendingIntent(info)
    }

    private fun registerPermissionListener(timeInMillis: Long, notificationIntent: PendingIntent) {
        NotificationPermissionResultReceiver.register(activity) {
            // Runs on the permission-state broadcast. If the permission is still refused or the
            // time has passed, nothing is scheduled and no caller is told.
            if (alarmManager!!.canScheduleExactAlarms() && System.currentTimeMillis() <= timeInMillis) {
                alarmManager!!.setExact(
                    AlarmManager.RTC_WAKEUP,
                    timeInMillis,
                    notificationIntent
                )
            }
        }
    }

    /**
     * Rebuilds each tracked PendingIntent so that the matching alarm can be cancelled. After that,
     * the map is emptied and every notification this app has shown is removed.
     */
    fun cancelAllLocalNotifications() {
        pendingNotifications.entries.forEach {
            val notificationIntent = LocalNotificationReceiver.createPendingIntent(it.value)
            notificationIntent.cancel()
            alarmManager?.cancel(notificationIntent)
        }
        pendingNotifications.clear()

        notificationManager?.cancelAll()
    }

    /**
     * The shown notification with this id is cancelled even when the id is not in the map.
     */
    fun cancelLocalNotification(id: Int) {
        pendingNotifications[id]?.run {
            val notificationIntent = LocalNotificationReceiver.createPendingIntent(this)
            notificationIntent.cancel()
            alarmManager?.cancel(notificationIntent)
        }
        pendingNotifications.remove(id)
        notificationManager?.cancel(id)
    }

    /**
     * Before Android 12, exact alarms need no special permission, so this returns true.
     */
    fun isExactNotificationAllowed(): Boolean {
        return when {
            BuildEnv.Version.isAndroid12orAbove() -> {
                val alarmManager = this.alarmManager ?: return false
                alarmManager.canScheduleExactAlarms()
            }

            else -> true
        }
    }

    fun isNotificationPermissionGranted(): Boolean {
        return when {
            BuildEnv.Version.isAndroid13orAbove() -> {
                PermissionUtils.checkPermissionGranted(activity, Manifest.permission.POST_NOTIFICATIONS)
            }

            else -> true
        }
    }

    /**
     * Below Android 13, no runtime permission exists, so success is reported at once without
     * prompting.
     */
    fun requestNotificationPermission(callback: Callback<String>) {
        if (BuildEnv.Version.isAndroid13orAbove()) {
            activity.requestForPermissions(
                permissions = arrayOf(Manifest.permission.POST_NOTIFICATIONS)
            ) { result ->
                callback.onResult(
                    when {
                        // Success needs every requested permission granted; here that is only
                        // POST_NOTIFICATIONS.
                        result!!.all { it.isGranted } -> Result.SUCCESS
                        else -> Result.Failure(
                            cause = withCauseMessage(
                                commonError = CommonError.USER_DENIED_REQUEST,
                                message = "Permission denied"
                            )
                        )
                    }
                )
            }
        } else {
            callback.onResult(Result.SUCCESS)
        }
    }

    fun isAlarmServiceAvailable(): Boolean = alarmManager != null

    /**
     * The callback fires only when the permission-state broadcast arrives after the user leaves
     * the settings screen, not when this method returns.
     */
    fun requestExactLocalNotificationPermission(callback: Callback<String>) {
        NotificationPermissionResultReceiver.register(activity) {
            callback.onResult(
                when {
                    alarmManager?.canScheduleExactAlarms() == true -> Result.SUCCESS
                    else -> Result.Failure(
                        cause = withCauseMessage(
                            commonError = CommonError.USER_DENIED_REQUEST,
                            message = "Permission denied"
                        )
                    )
                }
            )
        }
        requestExactAlarmPermission()
    }

    fun openSystemSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // A "package" URI with this app's package name opens this app's own details page.
        intent.data = Uri.fromParts("package", MSDK.application.packageName, null)
        activity.startActivitySafely(intent)
    }

    /**
     * Below Android 12 this does nothing, so listeners registered beforehand are never triggered.
     */
    private fun requestExactAlarmPermission() {
        if (BuildEnv.Version.isAndroid12orAbove()) {
            val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
            activity.startActivitySafely(intent)
        }
    }

    companion object {
        private val TAG = LocalNotificationManager::class.simpleName
        /**
         * The map lives in the companion object, so it is shared by every LocalNotificationManager
         * instance in the process.
         */
        private val pendingNotifications = mutableMapOf<Int, MessageNotification>()

        /**
         * Only stops tracking the id; the alarm and any shown notification are left untouched.
         */
        fun consumeNotification(id: Int) {
            pendingNotifications.remove(id)
        }

        // Falls back to 0 when appId is not a number
        fun generateNotificationId() = abs(Random().nextInt() * 1000) % 10000 + MetaDataProvider.appId.toIntOrElse(0)
    }

    /**
     * The private constructor forces use of the Builder, where every flag starts as false.
     */
    class LocalNotificationStrategy private constructor(
        val requestNotificationPermissionIfNotGranted: Boolean,
        val requestExactSchedulingPermissionIfNotGranted: Boolean,
        val fallbackToInExactMode: Boolean
    ) {
        class Builder {
            private var requestNotificationPermission: Boolean = false

            private var requestExactSchedulingPermission: Boolean = false

            private var fallbackToInExactMode: Boolean = false

            fun requestNotificationPermission(request: Boolean): Builder = apply {
                requestNotificationPermission = request
            }

            fun requestExactSchedulingPermission(request: Boolean): Builder = apply {
                requestExactSchedulingPermission = request
            }

            fun fallbackToInexactMode(fallbackToInExactMode: Boolean): Builder = apply {
                this.fallbackToInExactMode = fallbackToInExactMode
            }

            fun build() = LocalNotificationStrategy(
                requestNotificationPermission,
                requestExactSchedulingPermission,
                fallbackToInExactMode
            )

        }
    }
}
