/*
 * Wraps a single MediaDrm session opened for a fixed scheme UUID, exposing its vendor and
 * device-unique id as strings that fall back to "" when the session or a read fails; close it
 * after reading.
 */
package com.ixtefen.sdk.android.deviceId

import android.annotation.TargetApi
import android.media.MediaDrm
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.utils.LocaleUtils
import java.util.UUID

class MediaDRM : AutoCloseable {
    private val widevineUUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")
    /**
     * If construction throws, for example because the scheme is unsupported, drm stays null and
     * both getters return "".
     */
    private val drm: MediaDrm? = runCatching {
        MediaDrm(widevineUUID)
    }.getOrNull()

    val vendor: String
        get() = runCatching {
            drm?.getPropertyString(MediaDrm.PROPERTY_VENDOR).orEmpty()
        }.getOrDefault("")


    /**
     * Masks each signed byte to 0..255 and pads it to two lowercase digits, so -1 becomes "ff" and
     * 10 becomes "0a".
     */
    private fun ByteArray.bytesToHex(): String =
        joinToString("") {
            "%02x".format(LocaleUtils.locale, it.toInt() and 0xFF)
        }

    val deviceUniqueId: String
        get() = runCatching {
            (drm?.getPropertyByteArray(
                MediaDrm.PROPERTY_DEVICE_UNIQUE_ID
            )
                ?: byteArrayOf()).bytesToHex()
        }.getOrDefault("")

    /**
     * close() exists only from API 28, so older versions call release() instead.
     */
    @TargetApi(28)
    override fun close() {
        if (BuildEnv.Version.isAndroid9orAbove())
            drm?.close()
        else
            drm?.release()
    }
}
