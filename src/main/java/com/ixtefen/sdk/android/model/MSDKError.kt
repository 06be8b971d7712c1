/*
 * An SDK exception identified by a numeric code; its message falls back to the cause's message,
 * and equality and hashing depend only on the code.
 */
package com.ixtefen.sdk.android.model

import androidx.core.util.ObjectsCompat

data class MSDKError(val code: Int, internal val errorMessage: String, internal val errorCause: Throwable = Throwable("")) : Exception(errorMessage, errorCause.ensureMessageIsNotNull()) {
    override val message: String
        get() = errorMessage.ifEmpty { errorCause.localizedMessage.orEmpty() }
    /**
     * Formats as "[code] message, cause message", e.g. "[5] failed, timeout".
     */
    override fun getLocalizedMessage(): String = "[$code] $errorMessage, ${errorCause.localizedMessage}"
    override val cause: Throwable
        get() = errorCause

    // Errors are considered equal when their codes match
    override fun equals(other: Any?): Boolean = (other as? MSDKError)?.let { code == it.code } ?: false

    override fun hashCode(): Int = ObjectsCompat.hash(code)
}
