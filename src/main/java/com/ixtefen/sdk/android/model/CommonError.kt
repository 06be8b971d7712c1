package com.ixtefen.sdk.android.model

/**
 * Errors shared by every feature. MSDKError equality is by code, so each error object of the SDK
 * keeps its own range: common 1xxx, platform 2xxx, login 3xxx, share 4xxx, payment 5xxx,
 * push 6xxx, registration form 7xxx.
 */
object CommonError {
    @JvmField val UNKNOWN_ERROR = MSDKError(1000, "unknown error")
    @JvmField val INVALID_PARAMETERS = MSDKError(1001, "invalid parameters")
    @JvmField val SERVER_ERROR = MSDKError(1002, "server error")
    @JvmField val NETWORK_EXCEPTION = MSDKError(1003, "network exception")
    @JvmField val UNSUPPORTED_OPERATION = MSDKError(1004, "unsupported operation")
    @JvmField val USER_CANCELLED = MSDKError(1005, "user cancelled")
    @JvmField val REQUEST_EXCEEDS_LIMIT = MSDKError(1006, "request exceeds limit")
    @JvmField val JAVASCRIPT_ERROR = MSDKError(1007, "javascript error")
    @JvmField val USER_DENIED_REQUEST = MSDKError(1008, "user denied request")
    @JvmField val APP_NOT_INSTALLED = MSDKError(1009, "app not installed")
}

/**
 * Errors of the platform the SDK runs on.
 */
object PlatformError {
    @JvmField val CANNOT_START_ACTIVITY = MSDKError(2001, "cannot start activity")
}

/**
 * Gives a throwable without message one, so it can serve as an exception's cause.
 */
internal fun Throwable.ensureMessageIsNotNull(): Throwable =
    if (message != null) this else Throwable(this::class.java.name, this)
