package com.ixtefen.sdk.android.push.model

import com.ixtefen.sdk.android.push.LocalNotificationManager

/**
 * A notification to show: a received push message or a scheduled local one. Each built one gets
 * a new id, under which it is shown, scheduled and cancelled.
 */
class MessageNotification internal constructor(
    val id: Int,
    val title: String,
    val message: String
) {
    class Builder {
        private var title: String = ""
        private var message: String = ""

        fun setTitle(title: String): Builder = apply { this.title = title }

        fun setMessage(message: String): Builder = apply { this.message = message }

        fun build() = MessageNotification(LocalNotificationManager.generateNotificationId(), title, message)
    }
}
