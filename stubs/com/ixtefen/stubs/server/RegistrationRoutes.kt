// Part of the stand-in for the SDK's servers (see StubServer), which cannot be reached here.
package com.ixtefen.stubs.server

/**
 * The registration form: a region's requirement (the rules table below; any other region does not
 * require the form) and the user's verification info for the access token sent. vn and kr are
 * served only by the legacy endpoints (region in the query; no verification status), the other
 * regions only by V2 (region in the path). The user's state is hashed from the token: new,
 * skipped, identified or verifying; a missing token gets 1002, one that does not look like a
 * token 1003 (invalid login status). The form's page URL is on this server but not served.
 */
internal fun StubServer.registrationRoutes() {
    // region to (game minimum age, government minimum age, skippable)
    val rules = mapOf("vn" to Triple(16, 18, false), "kr" to Triple(15, 19, true), "th" to Triple(13, 20, true), "id" to Triple(18, 17, false))
    val legacy = setOf("vn", "kr")
    val tokenShape = Regex("[A-Za-z0-9._-]{16,}")

    // an app id is needed, and the region must be one this endpoint serves
    fun refusal(request: StubServer.Request, region: String, isLegacy: Boolean): StubServer.Response? = when {
        request.query["app_id"].orEmpty().toIntOrNull() == null -> StubServer.error(200, 1002, "no app_id")
        (region in legacy) != isLegacy -> StubServer.error(200, 1004, "region $region is not served here")
        else -> null
    }

    fun requirement(request: StubServer.Request, region: String, isLegacy: Boolean): StubServer.Response {
        refusal(request, region, isLegacy)?.let { return it }
        val rule = rules[region] ?: return StubServer.data(mapOf("is_form_required" to false))
        return StubServer.data(
            mapOf(
                "is_form_required" to true,
                "game_min_age" to rule.first,
                "gov_min_age" to rule.second,
                "is_skippable" to rule.third,
                "web_url" to "http://${request.header("Host")}/registration-form/$region",
            )
        )
    }

    fun userInfo(request: StubServer.Request, region: String, isLegacy: Boolean): StubServer.Response {
        refusal(request, region, isLegacy)?.let { return it }
        val token = request.query["access_token"].orEmpty()
        if (token.isEmpty()) return StubServer.error(200, 1002, "no access_token")
        if (!tokenShape.matches(token)) return StubServer.error(200, 1003, "invalid access_token")
        val hash = StubServer.sha256(token)
        val state = hash[0].digitToInt(16) % 4
        val info = mutableMapOf<String, Any>(
            "has_user_identified" to (state == 2),
            "has_user_skipped" to (state == 1),
            "age_group" to listOf("0-12", "13-17", "18+")[hash[1].digitToInt(16) % 3],
        )
        if (!isLegacy) info["verification_status"] = listOf("UNVERIFIED", "UNVERIFIED", "VERIFIED_SUCCESS", "VERIFYING")[state]
        return StubServer.data(info)
    }

    route("GET", "/api/v1/game/local-requirement") { request, _ ->
        requirement(request, request.query["region"].orEmpty().lowercase(), isLegacy = true)
    }
    route("GET", "/api/v1/id-verification/([^/]+)/configuration") { request, match ->
        requirement(request, match.groupValues[1].lowercase(), isLegacy = false)
    }
    route("GET", "/api/v1/game/local-requirement/user-info") { request, _ ->
        userInfo(request, request.query["region"].orEmpty().lowercase(), isLegacy = true)
    }
    route("GET", "/api/v1/id-verification/([^/]+)/user/general-info") { request, match ->
        userInfo(request, match.groupValues[1].lowercase(), isLegacy = false)
    }
}
