// Part of the stand-in for the SDK's servers (see StubServer), which cannot be reached here.
package com.ixtefen.stubs.server

import java.util.concurrent.TimeUnit

/**
 * Device ids: the body must carry the app key's HMAC-SHA256 signature (header X-MSDK-Signature);
 * the id is made from the device's fingerprint, so the same device gets the same id, and a
 * refresh keeps the id and sets the next refresh a day later.
 */
internal fun StubServer.deviceIdRoutes() {
    fun signed(request: StubServer.Request) =
        request.header("X-MSDK-Signature") == StubServer.hmacSha256(appKey, request.body)

    fun answer(deviceId: String) = StubServer.data(
        mapOf(
            "device_id" to deviceId,
            "next_refresh_time" to TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + TimeUnit.DAYS.toSeconds(1),
        )
    )

    route("POST", "/device/api/v1/android/device-id:generate") { request, _ ->
        if (!signed(request)) return@route StubServer.error(401, 1002, "bad signature")
        val fingerprint = request.json.getAsJsonObject("device_fingerprint")
            ?: return@route StubServer.error(400, 1002, "no device_fingerprint")
        answer("d-" + StubServer.sha256(fingerprint.toString()).take(32))
    }

    route("POST", "/device/api/v1/android/device-id:refresh") { request, _ ->
        if (!signed(request)) return@route StubServer.error(401, 1002, "bad signature")
        val deviceId = request.json.get("device_id")?.asString.orEmpty()
        if (!deviceId.startsWith("d-")) return@route StubServer.error(400, 1002, "unknown device id")
        answer(deviceId)
    }
}
