/*
 * A log entry carrying severity (INFO by default), line number (-1 by default) and source.
 */
package com.ixtefen.sdk.android.model

data class LogMessage(
    val message: String,
    val severity: Severity = Severity.INFO,
    val lineNumber: Int = -1,
    val source: String = ""
) {
    enum class Severity(val value: String) {
        INFO("INFO"),
        DEBUG("DEBUG"),
        ERROR("ERROR"),
        WARNING("WARNING")
    }
}
