/*
 * Handles topic subscription for the Firebase platform through FirebaseMessaging tasks and reports
 * each task's completion to the callback. A failed task becomes UNKNOWN_ERROR carrying the task's
 * exception. A successful task reports Result.SUCCESS.
 */
package com.ixtefen.sdk.android.push.handler

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCause
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.push.model.PushConfig
import com.google.firebase.messaging.FirebaseMessaging

class FirebasePushHandler : PushHandler {

    /**
     * PushHandlerManager reuses its cached handler only while this value matches the platform in
     * storage.
     */
    override val supportedPlatform: PushConfig.Platform = PushConfig.Platform.FIREBASE

    override fun subscribeTopic(topic: String, callback: Callback<String>) {
        FirebaseMessaging.getInstance()
            .subscribeToTopic(topic)
            .addOnCompleteListener {
                // The complete listener also runs for cancelled tasks. A cancelled task is not
                // successful, so it is reported as UNKNOWN_ERROR with a null exception as its
                // cause.
                if (!it.isSuccessful) {
                    val error = CommonError.UNKNOWN_ERROR.withCause(it.exception)
                    callback.onResult(
                        Result.Failure(error)
                    )
                } else {
                    callback.onResult(
                        Result.SUCCESS
                    )
                }
            }
    }

    override fun unsubscribeTopic(topic: String, callback: Callback<String>) {
        FirebaseMessaging.getInstance()
            .unsubscribeFromTopic(topic)
            .addOnCompleteListener {
                // Outcomes are mapped the same way as in subscribeTopic, including cancelled tasks
                // being reported as UNKNOWN_ERROR.
                if (!it.isSuccessful) {
                    val error = CommonError.UNKNOWN_ERROR.withCause(it.exception)
                    callback.onResult(
                        Result.Failure(error)
                    )
                } else {
                    callback.onResult(
                        Result.SUCCESS
                    )
                }
            }
    }

}
