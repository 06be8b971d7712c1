/*
 * Collects a device snapshot into one object that Gson serializes under the given snake_case keys.
 * Constructor defaults read build and hardware values from DeviceFingerprint. Body properties read
 * application-scoped identifiers through MSDK.application, and init opens a MediaDRM session for
 * the two DRM values. Every value is gathered once, when the instance is constructed, so each new
 * instance queries all of these sources again.
 */
package com.ixtefen.sdk.android.deviceId.api

import android.annotation.SuppressLint
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.deviceId.DeviceFingerprint
import com.ixtefen.sdk.android.deviceId.MediaDRM
import com.google.gson.annotations.SerializedName

/**
 * Defaults are evaluated per construction, so getRandomUUID is called for each instance unless
 * randomUUID is passed explicitly; any field can be overridden the same way.
 */
class DeviceFingerprintData(
    @SerializedName("random_uuid") val randomUUID: String = DeviceFingerprint.getRandomUUID(),
    @SerializedName("fingerprint") val fingerprint: String = DeviceFingerprint.fingerprint,
    @SerializedName("android_version_release") val androidReleaseVersion: String = DeviceFingerprint.androidReleaseVersion,
    @SerializedName("android_version_sdk") val androidSdkVersion: String = DeviceFingerprint.androidSdkVersion.toString(),
    @SerializedName("model") val model: String = DeviceFingerprint.deviceName,
    @SerializedName("brand") val brand: String = DeviceFingerprint.brandName,
    @SerializedName("product_name") val productName: String = DeviceFingerprint.productName,
    @SerializedName("build_date") val buildDate: String = DeviceFingerprint.buildDate.toString(),
    @SerializedName("build_id") val buildId: String = DeviceFingerprint.buildId,
    @SerializedName("build_display") val buildDisplay: String = DeviceFingerprint.buildDisplay,
    @SerializedName("cpu_abis") val cpuABIs: String = DeviceFingerprint.cpuABIs,
    @SerializedName("soc_manufacturer") val socManufacturer: String = DeviceFingerprint.socManufacturer,
    @SerializedName("soc_model") val socModel: String = DeviceFingerprint.socModel,
    @SerializedName("hardware") val hardware: String = DeviceFingerprint.hardware,
) {
        /**
         * These identifiers are read from MSDK.application while the object is being built, so
         * that application must already be available to the constructor.
         */
        @SerializedName("android_id") val androidId = DeviceFingerprint.getAndroidId(MSDK.application)
        @SerializedName("gcbooster_uuid") val gcboosterUUID = DeviceFingerprint.getGcboosterUUID(MSDK.application)
        @SerializedName("key_mqs_uuid") val mqsUUID = DeviceFingerprint.getMqsUUID(MSDK.application)
        @SerializedName("ad_aaid") val adAAID = DeviceFingerprint.getAdAAID(MSDK.application)
        @SerializedName("imei") val imei = DeviceFingerprint.getImei(MSDK.application)

        @SuppressLint("HardwareIds")
        @SerializedName("drm_id") val drmID: String

        @SerializedName("drm_vendor") val drmVendor: String

        /**
         * Both vals must be assigned here. use closes the session after the two reads, even if a
         * read throws.
         */
        init {
            // Both DRM values are read from a single MediaDrm session
            MediaDRM().use {
                drmID = it.deviceUniqueId
                drmVendor = it.vendor
            }
        }

}
