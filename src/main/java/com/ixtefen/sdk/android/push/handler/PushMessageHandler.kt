package com.ixtefen.sdk.android.push.handler

import com.ixtefen.sdk.android.push.model.MessageNotification

/**
 * Shows a received or scheduled notification.
 */
interface PushMessageHandler {
    fun onMessageReceived(messageNotification: MessageNotification)
}
