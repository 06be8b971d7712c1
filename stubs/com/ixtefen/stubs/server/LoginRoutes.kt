// Part of the stand-in for the SDK's servers (see StubServer), which cannot be reached here.
package com.ixtefen.stubs.server

import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Login: each platform's token exchange, the web login's page and code exchange, and the checks
 * of an issued token (inspect, refresh); plus Twitter's OAuth 1.0a (request token, authorize page,
 * access token), which the Twitter Kit stand-in is pointed at. Tokens are made from what is sent
 * (hashes) and remembered; a token or code never issued here is answered with an error reason
 * ("error_token" for inspect, "invalid_grant" otherwise), in a 200 answer as the SDK reads it.
 */
internal fun StubServer.loginRoutes() {
    val issued = table<Map<String, Any>>("login.tokens")
    val identities = table<String>("login.identities")
    val refreshTokens = table<String>("login.refreshTokens")
    val codes = table<Pair<Int, String>>("login.codes")
    val twitterRequests = table<String>("twitter.requests")
    val twitterVerifiers = table<String>("twitter.verifiers")
    val twitterTokens = table<Pair<String, Long>>("twitter.tokens")

    fun nonce() = UUID.randomUUID().toString()
    fun now() = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
    fun refuse(reason: String) = StubServer.Response(200, StubServer.gson.toJson(mapOf("error" to reason)))
    fun form(vararg pairs: Pair<String, Any>) = StubServer.Response(200, pairs.joinToString("&") { "${it.first}=${it.second}" })

    fun issue(platform: Int, identity: String): StubServer.Response {
        val token = "at-" + StubServer.sha256("$platform/$identity/${nonce()}").take(32)
        val refreshToken = "rt-" + StubServer.sha256("refresh/$token").take(32)
        val answer = mapOf(
            "access_token" to token,
            "platform" to platform,
            "expiry_time" to now() + TimeUnit.DAYS.toSeconds(30),
            "open_id" to StubServer.sha256("$platform/$identity").take(16),
            "refresh_token" to refreshToken,
            "refresh_expiry_time" to now() + TimeUnit.DAYS.toSeconds(90),
            "primary_platform" to platform,
        )
        issued[token] = answer
        identities[token] = identity
        refreshTokens[refreshToken] = token
        return StubServer.Response(200, StubServer.gson.toJson(answer))
    }

    // platforms whose tokens come from outside (their apps and screens): the token is the user
    route("POST", "/oauth/token/facebook/exchange") { request, _ ->
        request.form["facebook_access_token"].orEmpty().let { if (it.isEmpty()) refuse("invalid_grant") else issue(3, it) }
    }
    route("POST", "/oauth/token/google/exchange") { request, _ ->
        request.form["google_id_token"].orEmpty().let { if (it.isEmpty()) refuse("invalid_grant") else issue(8, it) }
    }
    // a Play Games auth code names its player: "pgs.<player>.<code>"
    route("POST", "/oauth/token/pgs/exchange") { request, _ ->
        val parts = request.form["google_auth_code"].orEmpty().split('.')
        if (parts.size != 3 || parts[0] != "pgs") refuse("invalid_grant") else issue(14, parts[1])
    }
    route("POST", "/oauth/token/twitter/exchange") { request, _ ->
        val user = twitterTokens[request.form["twitter_access_token"].orEmpty()]
        if (user == null || user.first != request.form["token_secret"]) refuse("invalid_grant")
        else issue(11, user.second.toString())
    }

    // the web login's page signs in whoever asks and sends a one-time code to the redirect URI
    route("HEAD", "/oauth/login") { _, _ -> StubServer.Response(200, "") }
    route("GET", "/oauth/login") { request, _ ->
        val platform = request.query["platform"]?.toIntOrNull()
        val redirectUri = request.query["redirect_uri"]
        if (platform == null || redirectUri == null) return@route StubServer.Response(400, "")
        val code = "c-" + StubServer.sha256("${request.query["client_id"]}/$platform/${nonce()}").take(24)
        codes[code] = platform to StubServer.sha256("${request.query["client_id"]}/$platform").take(16)
        StubServer.Response(302, "", mapOf("Location" to "$redirectUri?code=$code"))
    }
    route("POST", "/oauth/token/exchange") { request, _ ->
        val user = codes.remove(request.form["code"].orEmpty())
        if (user == null) refuse("invalid_grant") else issue(user.first, user.second)
    }

    route("POST", "/oauth/token/inspect") { request, _ ->
        issued[request.form["access_token"].orEmpty()]
            ?.let { StubServer.Response(200, StubServer.gson.toJson(it)) }
            ?: refuse("error_token")
    }
    route("POST", "/oauth/token/refresh") { request, _ ->
        val old = refreshTokens.remove(request.form["refresh_token"].orEmpty())
        val answer = old?.let { issued.remove(it) }
        if (old == null || answer == null) refuse("invalid_grant")
        else issue((answer["platform"] as Number).toInt(), identities.remove(old).orEmpty())
    }

    // Twitter's OAuth 1.0a: the oauth_* parameters come in the form body
    route("POST", "/oauth/request_token") { request, _ ->
        val callback = request.form["oauth_callback"] ?: return@route StubServer.Response(400, "")
        val requestToken = "tw-rt-" + StubServer.sha256("${request.form["oauth_consumer_key"]}/$callback/${nonce()}").take(24)
        twitterRequests[requestToken] = callback
        form("oauth_token" to requestToken, "oauth_token_secret" to StubServer.sha256(requestToken).take(24), "oauth_callback_confirmed" to true)
    }
    route("GET", "/oauth/authorize") { request, _ ->
        val requestToken = request.query["oauth_token"].orEmpty()
        val callback = twitterRequests[requestToken] ?: return@route StubServer.Response(400, "")
        val verifier = StubServer.sha256("verifier/$requestToken").take(16)
        twitterVerifiers[requestToken] = verifier
        val separator = if ('?' in callback) '&' else '?'
        StubServer.Response(302, "", mapOf("Location" to "$callback${separator}oauth_token=$requestToken&oauth_verifier=$verifier"))
    }
    route("POST", "/oauth/access_token") { request, _ ->
        val requestToken = request.form["oauth_token"].orEmpty()
        if (twitterVerifiers[requestToken] == null || twitterVerifiers[requestToken] != request.form["oauth_verifier"]) {
            return@route StubServer.Response(401, "")
        }
        twitterRequests.remove(requestToken)
        twitterVerifiers.remove(requestToken)
        val token = "tw-" + StubServer.sha256("access/$requestToken").take(24)
        val secret = StubServer.sha256("secret/$token").take(24)
        val userId = StubServer.sha256(request.form["oauth_consumer_key"].orEmpty()).take(12).toLong(16)
        twitterTokens[token] = secret to userId
        form("oauth_token" to token, "oauth_token_secret" to secret, "user_id" to userId, "screen_name" to "user$userId")
    }
}
