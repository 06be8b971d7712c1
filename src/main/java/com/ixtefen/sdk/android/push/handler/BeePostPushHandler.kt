package com.ixtefen.sdk.android.push.handler

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.getActiveToken
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.push.PushDataStorage
import com.ixtefen.sdk.android.push.PushHandlerManager
import com.ixtefen.sdk.android.push.api.PushApi
import com.ixtefen.sdk.android.push.model.PushConfig
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * BeePost, the SDK's own push server: Firebase's token is registered there for the logged-in
 * account. Topics are Firebase's only.
 */
class BeePostPushHandler(private val storage: PushDataStorage) : PushHandler {

    override val supportedPlatform: PushConfig.Platform = PushConfig.Platform.BEEPOST

    override fun subscribeTopic(topic: String, callback: Callback<String>) {
        callback.onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage("BeePost has no topics")))
    }

    override fun unsubscribeTopic(topic: String, callback: Callback<String>) {
        callback.onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage("BeePost has no topics")))
    }

    /**
     * Registers the token (null: Firebase's current one) for the logged-in open id; without a
     * login nothing is sent. The token is stored once BeePost has it.
     */
    fun registerToken(token: String?) {
        val openId = getActiveToken()?.openId ?: return
        GlobalScope.launch(MSDKDispatchers.IO) {
            val pushToken = token ?: suspendCancellableCoroutine {
                PushHandlerManager.getRegistrationToken(ObtainTokenCallback(it))
            }
            if (PushApi.registerToken(pushToken, openId) is Result.Success) {
                storage.setLastRegisteredToken(pushToken)
            } else {
                Logger.e("BeePost did not register the push token")
            }
        }
    }
}
