// Part of the stand-in for the SDK's servers (see StubServer), which cannot be reached here.
package com.ixtefen.stubs.server

/**
 * BeePost, the push server: a device's push token is registered for an account. The form must
 * carry the push app key's HMAC-SHA256 signature over "POST|<url>|<form body>" (header
 * X-MSDK-Signature); the token is kept for the account (state "beepost.tokens": account to token).
 */
internal fun StubServer.pushRoutes() {
    route("POST", "/api/device/register") { request, _ ->
        val signature = StubServer.hmacSha256(pushAppKey, "POST|$url${request.path}|${request.body}")
        if (request.header("X-MSDK-Signature") != signature) return@route StubServer.error(401, 6001, "bad signature")
        val account = request.form["account"].orEmpty()
        val token = request.form["notify_token"].orEmpty()
        if (account.isEmpty() || token.isEmpty()) return@route StubServer.error(400, 6002, "no account or token")
        val tokens = table<String>("beepost.tokens")
        tokens[account] = token
        StubServer.data(mapOf("account" to account, "device_id" to request.form["device_id"]))
    }
}
