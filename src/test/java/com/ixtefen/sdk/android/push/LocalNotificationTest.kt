/*
 * Tests local notification scheduling through LocalNotificationManager under Robolectric. Alarms
 * are read from the shadow AlarmManager and shown notifications from the shadow
 * NotificationManager, both looked up again on each access. Tests schedule through a helper that
 * captures the callback result. allow() grants the permissions, and without it they stay denied.
 * The tests fire alarms and deliver permission answers themselves. The permission test checks the
 * strategy cases in a fixed order, because each step changes the granted permissions and the
 * alarms left behind for the next.
 */
package com.ixtefen.sdk.android.push

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.TestApp
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.permission.PermissionRequestActivity
import com.ixtefen.sdk.android.push.LocalNotificationManager.LocalNotificationStrategy
import com.ixtefen.sdk.android.push.model.MessageNotification
import com.ixtefen.stubs.server.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class LocalNotificationTest {

    private lateinit var server: StubServer
    private lateinit var activity: Activity
    private lateinit var manager: LocalNotificationManager
    /**
     * These are getters, so each read sees the system services of the current test's application.
     */
    private val alarms get() = shadowOf(MSDK.application.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(MSDK.application.getSystemService(NotificationManager::class.java))
    /**
     * Seconds since the epoch, one minute ahead, and the alarm is expected at this value times
     * 1000.
     */
    private val inAMinute get() = System.currentTimeMillis() / 1000 + 60

    @Before
    fun setUp() {
        server = TestApp.start()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        manager = LocalNotificationManager(activity)
    }

    @After
    fun tearDown() = server.stop()

    private fun strategy(requestNotification: Boolean = false, requestExact: Boolean = false, inexact: Boolean = false) =
        LocalNotificationStrategy.Builder().requestNotificationPermission(requestNotification)
            .requestExactSchedulingPermission(requestExact).fallbackToInexactMode(inexact).build()

    private fun notification(title: String) = MessageNotification.Builder().setTitle(title).setMessage("$title!").build()

    /**
     * Returns whatever the callback set before scheduleLocalNotification returned, or null if the
     * result comes later, for example after a permission screen.
     */
    private fun schedule(info: MessageNotification, at: Long = inAMinute, strategy: LocalNotificationStrategy = strategy()): Result<String>? {
        var result: Result<String>? = null
        manager.scheduleLocalNotification(info, at, strategy) { result = it }
        return result
    }

    /**
     * Grants both the notification permission and exact alarms, so the default strategy can
     * schedule exactly.
     */
    private fun allow() {
        shadowOf(MSDK.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    @Test
    fun scheduledNotificationIsShownWhenItsAlarmFires() {
        allow()
        val info = notification("Daily reward")
        val at = inAMinute
        assertTrue(schedule(info, at)!!.isSuccess())
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        // The time is passed in seconds and set in milliseconds, so a time 60 s ahead of now
        // becomes that value times 1000.
        assertEquals(at * 1000, alarm.triggerAtMs)

        alarms.fireAlarm(alarm)
        // The notification is posted under the notification's own id, and the test waits until it
        // appears.
        TestApp.awaitMain { notifications.getNotification(info.id) }.extras.run {
            assertEquals("Daily reward", getString(Notification.EXTRA_TITLE))
            assertEquals("Daily reward!", getString(Notification.EXTRA_TEXT))
        }
    }

    @Test
    fun cancelRemovesWhatWasSet() {
        allow()
        val first = notification("first")
        val second = notification("second")
        schedule(first)
        schedule(second)
        // scheduling again under the same id replaces the earlier alarm
        schedule(second)
        // Three calls leave two alarms, one for each id.
        assertEquals(2, alarms.scheduledAlarms.size)
        manager.cancelLocalNotification(first.id)
        // Cancelling the first leaves only the second, matched by the receiver's PendingIntent for
        // it.
        assertEquals(LocalNotificationReceiver.createPendingIntent(second), alarms.scheduledAlarms.single().operation)

        // Shows a notification through the push handler so that cancelAll can be seen to clear
        // shown notifications as well as alarms.
        PushHandlerManager.pushMessageHandler!!.onMessageReceived(notification("shown"))
        manager.cancelAllLocalNotifications()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun permissionsAndStrategyDecideHowItIsScheduled() {
        // inAMinute - 120 is one minute in the past, which is refused with INVALID_PARAMETERS.
        assertEquals(CommonError.INVALID_PARAMETERS, (schedule(notification("past"), inAMinute - 120) as Result.Failure).error)
        assertFalse(manager.isNotificationPermissionGranted())
        assertFalse(manager.isExactNotificationAllowed())

        // without the notification permission: refused, or the user is asked
        assertEquals(CommonError.UNSUPPORTED_OPERATION, (schedule(notification("not asked")) as Result.Failure).error)
        // Schedules with the permission request enabled, then builds the PermissionRequestActivity
        // that the manager started. It checks the one requested permission, grants it if asked,
        // and delivers the answer to the screen.
        fun answer(grant: Boolean, inexact: Boolean = true): Result<String>? {
            var result: Result<String>? = null
            manager.scheduleLocalNotification(notification("asked"), inAMinute, strategy(requestNotification = true, inexact = inexact)) { result = it }
            val request = shadowOf(activity).nextStartedActivity
            val screen = Robolectric.buildActivity(PermissionRequestActivity::class.java, request).setup().get()
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(screen).lastRequestedPermission.requestedPermissions.single())
            if (grant) shadowOf(MSDK.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            val state = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            screen.onRequestPermissionsResult(1, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(state))
            return result
        }
        // A denial yields USER_DENIED_REQUEST and schedules nothing.
        assertEquals(CommonError.USER_DENIED_REQUEST, (answer(grant = false) as Result.Failure).error)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // granted, but no exact alarms and no fallback: the scheduling's refusal
        assertEquals(CommonError.UNSUPPORTED_OPERATION, (answer(grant = true, inexact = false) as Result.Failure).error)
        // Revoked again so that the next call goes through the permission screen instead of
        // finding the permission already granted.
        shadowOf(MSDK.application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(answer(grant = true)!!.isSuccess())
        assertTrue(manager.isNotificationPermissionGranted())
        // no exact alarms allowed: the inexact fallback
        assertEquals(1, alarms.scheduledAlarms.size)

        // no exact alarms and no fallback: refused, or the user is sent to the settings
        assertEquals(CommonError.UNSUPPORTED_OPERATION, (schedule(notification("refused")) as Result.Failure).error)
        // With requestExact the call reports success and opens the exact-alarm settings screen,
        // but the alarm is only set after the permission-state broadcast, which takes the count
        // from 1 to 2.
        assertTrue(schedule(notification("exact"), strategy = strategy(requestExact = true))!!.isSuccess())
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).nextStartedActivity.action)
        assertEquals(1, alarms.scheduledAlarms.size)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        activity.sendBroadcast(Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED))
        TestApp.awaitMain { alarms.scheduledAlarms.takeIf { it.size == 2 } }
        assertTrue(manager.isExactNotificationAllowed())

        // Opens the app's details page in system settings, addressed by the test application's
        // package URI.
        manager.openSystemSettings()
        shadowOf(activity).nextStartedActivity.run {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, action)
            assertEquals("package:com.ixtefen.sdk.android", data.toString())
        }
    }
}
