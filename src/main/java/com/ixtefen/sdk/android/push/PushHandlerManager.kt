/*
 * Sends push operations to a handler chosen from the platform in storage, and builds a new handler
 * when that platform changes. It also passes new tokens to an optional observer. For the BeePost
 * handler, it registers those tokens with that backend. Token lookup always goes through
 * FirebaseMessaging, whatever the platform.
 */
package com.ixtefen.sdk.android.push

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.push.handler.BeePostPushHandler
import com.ixtefen.sdk.android.push.handler.DefaultPushMessageHandler
import com.ixtefen.sdk.android.push.handler.FirebasePushHandler
import com.ixtefen.sdk.android.push.handler.PushHandler
import com.ixtefen.sdk.android.push.handler.PushMessageHandler
import com.ixtefen.sdk.android.push.model.PushConfig
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Push entry point; the concrete handler follows storage.getPlatform() and can change while the process
 * runs.
 */
object PushHandlerManager {

    val storage = PushDataStorage()

    private var pushHandler: PushHandler? = null

    var pushMessageHandler: PushMessageHandler? = null
        get() {
            // When nothing has been set, each read returns a new DefaultPushMessageHandler, so
            // state held in one instance is not kept between reads.
            return field ?: DefaultPushMessageHandler()
        }

    /**
     * Set by setTokenObserver and told of every token that later reaches onNewTokenArrive. A new
     * observer replaces the previous one.
     */
    private var tokenObserver: Callback<String>? = null

    private fun getHandler(): PushHandler {
        val expectedPlatform = storage.getPlatform()

        // The cached handler is reused only while its platform matches storage.getPlatform(); after a
        // platform change a fresh handler is built and replaces the cache.
        return pushHandler?.takeIf {
            it.supportedPlatform == expectedPlatform
        } ?: when (expectedPlatform) {
            PushConfig.Platform.BEEPOST -> {
                BeePostPushHandler(storage)
            }
            PushConfig.Platform.FIREBASE -> {
                FirebasePushHandler()
            }
        }.also {
            pushHandler = it
        }
    }

    /**
     * Resolving the handler here also builds and caches it. For a Firebase handler the call does
     * nothing. A null token is passed through unchanged to BeePostPushHandler.registerToken.
     */
    fun registerTokenIfUsingBeePost(token: String? = null) {
        getHandler().let { handler ->
            if (handler is BeePostPushHandler) {
                handler.registerToken(token)
            }
        }
    }

    /**
     * The observer hears the token before BeePost registration starts, so it gets the token even
     * when registration later fails.
     */
    fun onNewTokenArrive(token: String) {
        tokenObserver?.let { callback ->
            callback.onResult(Result.Success(token))
        }
        registerTokenIfUsingBeePost(token)
    }

    fun subscribeTopic(topic: String, callback: Callback<String>) {
        getHandler().subscribeTopic(topic, callback)
    }

    fun unsubscribeTopic(topic: String, callback: Callback<String>) {
        getHandler().unsubscribeTopic(topic, callback)
    }

    fun setTokenObserver(tokenObserver: Callback<String>) {
        this.tokenObserver = tokenObserver
        // Sets the observer and then fetches the current token at once, so the observer first gets
        // the existing token and later gets refreshed ones.
        getRegistrationToken(tokenObserver)
    }

    /**
     * A failure is reported as UNKNOWN_ERROR with the exception message attached. A cancelled task
     * is reported as USER_CANCELLED with no message.
     */
    fun getRegistrationToken(callback: Callback<String>) {
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener {
                callback.onResult(Result.Success(it))
            }
            .addOnFailureListener {
                val error = CommonError.UNKNOWN_ERROR.withCauseMessage(it.message)
                callback.onResult(Result.Failure(error))
            }
            .addOnCanceledListener {
                val error = CommonError.USER_CANCELLED.withCauseMessage(null)
                callback.onResult(Result.Failure(error))
            }
    }
}
