// Part of the stand-in for the SDK's servers (see StubServer), which cannot be reached here.
package com.ixtefen.stubs.server

/**
 * Friends, for the access token sent: both are security APIs, so the parameters must carry the app
 * key's HMAC-SHA256 signature (header X-MSDK-Signature, over "a=1&b=2" sorted by name); a token
 * that does not look like one gets "error_token". Each platform's group holds one to three open
 * ids hashed from the token, and an open id's uid is hashed from the open id, so the info of a
 * friend gives the uid of its group.
 */
internal fun StubServer.friendsRoutes() {
    val tokenShape = Regex("[A-Za-z0-9._-]{16,}")

    fun uid(openId: String) = StubServer.sha256("uid/$openId").take(12).toLong(16).toString()

    fun answer(request: StubServer.Request, parameters: Map<String, String>, data: (String) -> Any): StubServer.Response {
        val signed = parameters.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" }
        if (request.header("X-MSDK-Signature") != StubServer.hmacSha256(appKey, signed)) {
            return StubServer.error(401, 1002, "bad signature")
        }
        val token = parameters["access_token"].orEmpty()
        if (!tokenShape.matches(token)) return StubServer.error(200, 3002, "error_token")
        return StubServer.data(data(token))
    }

    route("GET", "/friends/api/v1/in-game-friends") { request, _ ->
        answer(request, request.query) { token ->
            // Facebook and Google
            listOf(3, 8).map { platform ->
                val count = 1 + StubServer.sha256("$token/$platform")[0].digitToInt(16) % 3
                val friends = (1..count).map { StubServer.sha256("$token/$platform/$it").take(16) }
                mapOf("platform" to platform, "friends" to friends, "uids" to friends.map(::uid))
            }
        }
    }

    route("POST", "/friends/api/v1/friends-info") { request, _ ->
        answer(request, request.form) {
            request.form["open_ids"].orEmpty().split(',').filter { it.isNotEmpty() }
                .map { mapOf("open_id" to it, "uid" to uid(it)) }
        }
    }
}
