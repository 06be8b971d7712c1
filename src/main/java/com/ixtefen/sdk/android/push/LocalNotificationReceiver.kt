package com.ixtefen.sdk.android.push

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.toMutable
import com.ixtefen.sdk.android.model.PendingIntentFlag
import com.ixtefen.sdk.android.push.model.MessageNotification

/**
 * Receives the alarm of a scheduled local notification and shows the notification.
 */
internal class LocalNotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val info = MessageNotification(
            intent.getIntExtra(EXTRA_ID, 0),
            intent.getStringExtra(EXTRA_TITLE).orEmpty(),
            intent.getStringExtra(EXTRA_MESSAGE).orEmpty()
        )
        LocalNotificationManager.consumeNotification(info.id)
        PushHandlerManager.pushMessageHandler?.onMessageReceived(info)
    }

    companion object {
        private const val EXTRA_ID = "id"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_MESSAGE = "message"

        /**
         * The alarm's intent for this notification: one per id (the request code), so the same
         * info gives an intent equal to the one scheduled, which cancels it.
         */
        fun createPendingIntent(info: MessageNotification): PendingIntent {
            val context = MSDK.application
            val intent = Intent(context, LocalNotificationReceiver::class.java)
                .putExtra(EXTRA_ID, info.id)
                .putExtra(EXTRA_TITLE, info.title)
                .putExtra(EXTRA_MESSAGE, info.message)
            return PendingIntent.getBroadcast(context, info.id, intent, PendingIntentFlag.UPDATE_CURRENT.toMutable())
        }
    }
}
