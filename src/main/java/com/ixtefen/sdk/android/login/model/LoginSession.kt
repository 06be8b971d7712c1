package com.ixtefen.sdk.android.login.model

/**
 * A logged-in user as the game holds it: the token and where its check stands.
 */
class LoginSession(
    var token: AuthToken?,
    val openUserId: String? = null,
    val sdkUid: String = "",
) {
    var status: LoginSessionStatus = LoginSessionStatus.TOKEN_AVAILABLE

    /**
     * True when the token was issued for this platform.
     */
    fun matchToken(platformType: Int): Boolean = token?.tokenPlatformType == platformType
}

/**
 * A session's state with the flags of its last token check. The constants give new instances,
 * so changing the flags of one status changes no other.
 */
class LoginSessionStatus private constructor(val state: Int) {
    var flags: Int = 0
        private set

    fun addFlag(flag: Int): LoginSessionStatus = apply { flags = flags or flag }

    fun clearFlag(flag: Int) {
        flags = flags and flag.inv()
    }

    companion object {
        const val FLAG_INSPECT_TOKEN_SUCCEEDED = 1
        const val FLAG_INSPECT_TOKEN_FAILED = 2

        private const val STATE_TOKEN_AVAILABLE = 1
        private const val STATE_CLOSED_WITH_ERROR = 2

        val TOKEN_AVAILABLE: LoginSessionStatus get() = LoginSessionStatus(STATE_TOKEN_AVAILABLE)
        val CLOSED_WITH_ERROR: LoginSessionStatus get() = LoginSessionStatus(STATE_CLOSED_WITH_ERROR)
    }
}
