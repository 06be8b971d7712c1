/*
 * Receives Firebase Cloud Messaging callbacks. New registration tokens go straight to
 * PushHandlerManager. Incoming messages, apart from uninstall-tracking ones, are turned into a
 * MessageNotification from their notification title and body and passed to the registered handler.
 */
package com.ixtefen.sdk.android.push

import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.push.model.MessageNotification
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

internal class FCMService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        PushHandlerManager.onNewTokenArrive(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Messages whose data payload carries this key are dropped before logging or delivery.
        if (remoteMessage.data.containsKey("af-uinstall-tracking")) {
            // Skip AppsFlyer uninstall-tracking messages
            return
        }

        val notification = remoteMessage.notification
        Logger.i("received FCM message$remoteMessage")
        // When the message has no notification part, title and message become empty strings; when
        // no handler is set, nothing is delivered.
        PushHandlerManager.pushMessageHandler?.onMessageReceived(
            MessageNotification.Builder()
                .setTitle(notification?.title.orEmpty())
                .setMessage(notification?.body.orEmpty())
                .build()
        )
    }
}
