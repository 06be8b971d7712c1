package com.ixtefen.sdk.android.login.model

import java.io.Serializable
import java.util.concurrent.TimeUnit

/**
 * The SDK's login token, as the server issued it for a platform's login. Saved as JSON
 * (LoginSharedPref) and passed between screens as a Serializable extra.
 */
data class AuthToken(
    val authToken: String,
    val tokenPlatformType: Int,
) : Serializable {
    var expiryTimeInSeconds: Long = 0
    var openId: String = ""
    var refreshToken: String = ""
    var refreshExpiryTimeInSeconds: Long = 0
    var openIdToken: String = ""
    var primaryPlatform: Int = 0
    var loginPlatform: Int = 0

    /**
     * When the server last confirmed the token; a token it has just issued counts as confirmed.
     */
    var lastInspectTimeInSeconds: Long = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
        internal set

    /**
     * Format of the saved token; 0 in tokens saved by SDK 4.
     */
    var version: Int = VERSION
        private set

    val accessToken: String get() = authToken

    /**
     * A token saved by SDK 4 has no version and no login platform: it gets the current version and
     * its own platform as login platform. One without an access token cannot be used (null).
     */
    fun updateFromV4Cache(): AuthToken? {
        // Gson leaves a field missing from the JSON null, whatever its Kotlin type.
        @Suppress("SENSELESS_COMPARISON")
        if (authToken == null || authToken.isEmpty()) return null
        if (version < VERSION) {
            if (loginPlatform == 0) loginPlatform = tokenPlatformType
            version = VERSION
        }
        return this
    }

    companion object {
        private const val serialVersionUID = 1L
        const val VERSION = 5
    }
}
