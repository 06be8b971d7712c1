package com.ixtefen.sdk.android.deviceId.api

import com.google.gson.annotations.SerializedName

class DeviceIdRequest(
    @SerializedName("device_fingerprint") val deviceFingerprint: DeviceFingerprintData,
)

class DeviceIdRefreshRequest(
    @SerializedName("device_fingerprint") val deviceFingerprint: DeviceFingerprintData,
    @SerializedName("device_id") val deviceId: String,
)

/**
 * The server's device id, and when (epoch seconds) it asks to be refreshed.
 */
class DeviceIdResponse(
    @SerializedName("device_id") val deviceId: String = "",
    @SerializedName("next_refresh_time") val nextRefreshTimeInSeconds: Long = 0L,
)
