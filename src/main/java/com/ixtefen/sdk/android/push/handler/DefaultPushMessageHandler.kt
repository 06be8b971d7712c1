/*
 * Shows each incoming push message as a system notification on one default channel.
 * onMessageReceived makes sure the channel exists and builds a notification. That notification
 * gets the logos from PushDataStorage.config and a tap action that opens the launcher activity,
 * and is then posted under the message id. The class is open and its helpers are protected, so
 * subclasses can reuse the channel, builder and post steps.
 */
package com.ixtefen.sdk.android.push.handler

import android.annotation.TargetApi
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.util.TypedValue
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.IconCompat
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.notificationManager
import com.ixtefen.sdk.android.exts.toBitmap
import com.ixtefen.sdk.android.exts.toDrawable
import com.ixtefen.sdk.android.exts.toMutable
import com.ixtefen.sdk.android.model.ImageResource
import com.ixtefen.sdk.android.model.PendingIntentFlag
import com.ixtefen.sdk.android.push.PushDataStorage
import com.ixtefen.sdk.android.push.model.MessageNotification
import com.ixtefen.sdk.android.utils.PackageManagerUtils
import com.ixtefen.sdk.android.utils.ResourceUtils
import kotlin.math.roundToInt

open class DefaultPushMessageHandler : PushMessageHandler {

    companion object {
        /**
         * createNotificationChannel and createNotificationBuilder both use this id, so
         * notifications on Android 8 and above go to the channel created here.
         */
        private const val CHANNEL_ID = "com.ixtefen.sdk.CHANNEL_ID_DEFAULT"
        /**
         * This is a string resource name that is looked up in the host package when the channel is
         * created. It is not the label itself.
         */
        private const val CHANNEL_NAME = "com_ixtefen_sdk_default_notification_channel_name"
    }

    /**
     * Read when the handler is constructed, so MSDK.application must already be set before any
     * instance is created.
     */
    private val context: Application = MSDK.application

    private val defaultSmallIconId: Int = android.R.drawable.ic_dialog_info

    override fun onMessageReceived(messageNotification: MessageNotification) {
        // The channel is re-created for every message. Creating a channel that already exists is
        // allowed and updates its name.
        createNotificationChannel()
        val builder = createNotificationBuilder().apply {
            setContentTitle(messageNotification.title)
            setContentText(messageNotification.message)
        }
        // Reusing an id replaces the notification already shown under that id instead of adding a
        // second one.
        notify(messageNotification.id, builder.build())
    }

    /**
     * Uses the configured large logo only when it is present and valid, otherwise the app icon.
     * Each side is scaled up to at least 32dp. For example, at density 3.0, 32dp becomes 96px, so
     * a 48x200 drawable becomes a 96x200 bitmap. Returns null when there is no drawable.
     */
    private fun getLargeLogo(): Bitmap? {
        val largeLogo = PushDataStorage.config.largeLogo
        return (if (largeLogo != null && largeLogo.isValid()) {
            largeLogo.toDrawable()
        } else {
            PackageManagerUtils.getAppIcon()
        })?.let { drawable ->
            val size = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                32f,
                MSDK.application.resources.displayMetrics
            ).roundToInt()
            drawable.toBitmap(
                drawable.intrinsicWidth.coerceAtLeast(size),
                drawable.intrinsicHeight.coerceAtLeast(size)
            )
        }
    }

    /**
     * The small icon is chosen in this order. With no configured logo, the system info icon is
     * used. On API 23 and above, an IconCompat is tried next. After that comes the logo's resource
     * id if it is non-zero, and the system info icon last.
     */
    private fun setSmallLogo(builder: NotificationCompat.Builder) {
        val smallLogo = PushDataStorage.config.smallLogo
        if (smallLogo == null) {
            builder.setSmallIcon(defaultSmallIconId)
        } else {
            // API >= 23
            if (BuildEnv.Version.isAndroid6orAbove()) {
                val iconCompat = getIconCompat(smallLogo)
                if (iconCompat != null) {
                    builder.setSmallIcon(iconCompat)
                    return
                }
            }
            if (smallLogo.imageRes != 0) {
                builder.setSmallIcon(smallLogo.imageRes)
            } else {
                builder.setSmallIcon(defaultSmallIconId)
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun getIconCompat(imageResource: ImageResource): IconCompat? {
        val resId = imageResource.imageRes
        val byteArray = imageResource.imageData
        return runCatching {
            resId
                .takeIf { it != 0 }
                ?.let { resource ->
                    IconCompat.createWithResource(context, resource)
                }.let {
                    if (byteArray != null) {
                        IconCompat.createWithData(byteArray, 0, byteArray.size)
                    } else it
                }
        }.getOrNull()
    }

    private fun getNotificationIntent(): PendingIntent? {
        val packageManager = context.packageManager
        // When the package has no launcher intent, the notification gets no tap action.
        val resolveIntent = packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
        resolveIntent.apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        val pendingIntentFlag = PendingIntentFlag.UPDATE_CURRENT.toMutable()
        val pendingIntent = PendingIntent.getActivity(context, 0, resolveIntent, pendingIntentFlag)
        // Cancels any existing PendingIntent with request code 0 and the same intent. The next
        // call then creates a new one instead of returning the old token with updated extras.
        pendingIntent.cancel()
        return PendingIntent.getActivity(context, 0, resolveIntent, pendingIntentFlag)
    }


    protected fun createNotificationChannel() {
        // Notification channels exist only on API 26 and above. Below that, the channel id given
        // to the builder has no effect.
        if (BuildEnv.Version.isAndroid8orAbove()) {
            val packageName = context.packageName
            val channelName = ResourceUtils.getStringResourceValue(CHANNEL_NAME, packageName)
            val notificationChannel = NotificationChannel(
                CHANNEL_ID,
                channelName,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            // When the notification manager is unavailable, no channel is created and no error is
            // raised.
            context.notificationManager?.run {
                createNotificationChannel(notificationChannel)
            }
        }
    }

    /**
     * Sets auto-cancel, the default sound, vibration and lights, default priority, both icons and
     * the tap intent. Callers then add the title and text.
     */
    protected fun createNotificationBuilder(): NotificationCompat.Builder {
        return NotificationCompat.Builder(context, CHANNEL_ID).apply {
            setAutoCancel(true)
            setDefaults(Notification.DEFAULT_ALL)
            setPriority(NotificationCompat.PRIORITY_DEFAULT)
            getLargeLogo()?.let { largeIcon ->
                setLargeIcon(largeIcon)
            }
            setSmallLogo(this)
            setContentIntent(getNotificationIntent())
        }
    }

    /**
     * Does nothing when the notification manager is unavailable.
     */
    protected fun notify(notificationId: Int, notification: Notification) {
        context.notificationManager?.notify(
            notificationId,
            notification
        )
    }

}
