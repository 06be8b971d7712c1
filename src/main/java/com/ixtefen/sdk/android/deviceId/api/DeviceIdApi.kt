/*
 * Declares two signed Retrofit POST endpoints that issue or refresh a device id from a
 * DeviceFingerprintData payload. Companion wrappers build the request, unwrap the response and
 * convert the outcome with transform inside runCatchingError.
 */
package com.ixtefen.sdk.android.deviceId.api

import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.BodySignatureProvider
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.model.DataResponse
import com.ixtefen.sdk.android.model.transform
import com.ixtefen.sdk.android.runCatchingError
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface DeviceIdApi {
    @POST("/device/api/v1/android/device-id:generate")
    suspend fun generateDeviceId(@Body body: DeviceIdRequest): Response<DataResponse<DeviceIdResponse>>

    @POST("/device/api/v1/android/device-id:refresh")
    suspend fun refreshDeviceId(@Body body: DeviceIdRefreshRequest): Response<DataResponse<DeviceIdResponse>>

    companion object {
        // Each access builds a new signature-enabled Retrofit client and proxy, so every wrapper
        // call creates its own.
        val api: DeviceIdApi
            get() = RetrofitFactory.createSignatureRetrofit(ApiHostType.COMMON, BodySignatureProvider()).create(DeviceIdApi::class.java)

        // provider() runs inside the runCatchingError block, so the fingerprint is collected only
        // when the request is made. Callers can pass a lambda that supplies fixed data.
        suspend fun generateDeviceId(provider: () -> DeviceFingerprintData = { DeviceFingerprintData() }) =
            runCatchingError {
                api.generateDeviceId(DeviceIdRequest(
                    deviceFingerprint = provider()
                )).unwrap()
            }.transform()

        // Follows the same flow as generateDeviceId, but sends the existing deviceId together with
        // a freshly collected fingerprint.
        suspend fun refreshDeviceId(deviceId: String, provider: () -> DeviceFingerprintData = { DeviceFingerprintData() }) =
            runCatchingError {
                api.refreshDeviceId(DeviceIdRefreshRequest(
                    deviceFingerprint = provider(),
                    deviceId = deviceId,
                )).unwrap()
            }.transform()
    }

}
