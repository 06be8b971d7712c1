/*
 * Registers a device push token with the push host through a form-encoded POST. Every request is
 * signed by the client built in RetrofitFactory, using an HMAC-SHA256 of the method, URL and body,
 * keyed with the push app key. registerToken supplies the OS-dependent notify type and account;
 * the endpoint's default parameters fill in app, nonce, time and device fields. Errors are turned
 * into a Result by runCatchingError.
 */
package com.ixtefen.sdk.android.push.api

import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.deviceId.DeviceIdManager
import com.ixtefen.sdk.android.exts.bodyToString
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.push.model.RegisterTokenResponse
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.ixtefen.sdk.android.utils.SecurityUtils
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Request
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface PushApi {
    companion object {
        /**
         * This is a getter and not a stored value, so every access builds a new signed Retrofit
         * client.
         */
        private val retrofit: PushApi
            get() = RetrofitFactory.createSignatureRetrofit(
                ApiHostType.PUSH,
            ) { request: Request ->
                val url = request.url
                val postParams = request.bodyToString()

                // The signature covers the full URL and the encoded form body. Changing a field
                // name, a default value or the encoding therefore changes the digest the server
                // has to match.
                val message = "POST|$url|$postParams"
                SecurityUtils.hmacSha256Digest(
                    MetaDataProvider.pushAppKey,
                    message
                )
            }.create(PushApi::class.java)

        private fun getNonceId(): String {
            // A random UUID has 32 hex characters once its four hyphens are removed, so the nonce
            // is 32 characters long.
            var randNonce: String = UUID.randomUUID().toString().replace("-", "")
            if (randNonce.length > 32) {
                randNonce = randNonce.substring(0, 32)
            }
            return randNonce
        }

        suspend fun registerToken(token: String, openId: String): Result<Boolean> {
            // The notify type is 4 on Android 7 and above and 1 below it, and it is sent as a
            // string.
            val notifyType = if (BuildEnv.Version.isAndroid7orAbove()) 4 else 1
            // Success(true) once the server answers with a success status; the response content is
            // not read.
            return runCatchingError {
                retrofit.registerPushToken(
                    notifyType = notifyType.toString(),
                    notifyToken = token,
                    account = openId,
                ).unwrap({ true }, { true })
            }
        }
    }

    /**
     * Only notify_type, notify_token and account have to be passed. The timestamp is whole
     * seconds, truncated, so 12,999 ms becomes "12". device_type is always "2", and device_id
     * comes from the legacy device id.
     */
    @FormUrlEncoded
    @POST("/api/device/register")
    suspend fun registerPushToken(
        @Field("app_id") appId: String = MetaDataProvider.appId,
        @Field("nonce") nonce: String = getNonceId(),
        @Field("timestamp") timestampInSecond: String = TimeUnit.MILLISECONDS.toSeconds(
            System.currentTimeMillis()
        ).toString(),
        @Field("device_type") deviceType: String = "2",
        @Field("device_id") deviceId: String = DeviceIdManager.getLegacyDeviceId().toString(),
        @Field("notify_type") notifyType: String,
        @Field("notify_token") notifyToken: String,
        @Field("account") account: String
    ): Response<RegisterTokenResponse>
}
