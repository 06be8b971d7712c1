/*
 * Each platform's handler names the platform it serves and subscribes or unsubscribes topics,
 * reporting each outcome through the given callback.
 */
package com.ixtefen.sdk.android.push.handler

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.push.model.PushConfig

/**
 * The push platform's side of PushHandlerManager.
 */
interface PushHandler {
    val supportedPlatform: PushConfig.Platform

    fun subscribeTopic(topic: String, callback: Callback<String>)

    fun unsubscribeTopic(topic: String, callback: Callback<String>)
}
