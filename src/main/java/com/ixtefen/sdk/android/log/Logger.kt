/*
 * Central SDK logger. Each level method prefixes the text with the calling method, file line and
 * thread, and masks credential parameters in production. It then writes the result to Logcat and
 * to a file, but only when debug logging is enabled in the SDK configs. Independently of that
 * flag, the formatted text goes to an optional ReportHandler: e always reports, w and d report
 * unless report is false, and i never reports.
 */
package com.ixtefen.sdk.android.log

import android.util.Log
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.model.LogMessage
import java.io.PrintWriter
import java.io.StringWriter

public object Logger {

    public interface ReportHandler {

        public fun w(message: String)

        public fun d(message: String)

        public fun i(message: String)

        public fun e(message: String)
    }

    private val TAG = "com.ixtefen.msdk[${MSDK.versionName}]"

    /**
     * Masks the value after any listed key, up to the next whitespace. In production,
     * "a?token=abc&x=1 b" becomes "a?token=****** b".
     */
    private val STRIP_TOKENS_REGEX =
        "(token=|client_secret=|app_key=|access_token=|code=)\\S*".toRegex(RegexOption.IGNORE_CASE)

    private val fileLogger by lazy { FileLogger() }

    private var reportHandler: ReportHandler? = null

    /**
     * Read from MSDK.getConfigs() on each access rather than cached.
     */
    public val isDebugLogEnabled: Boolean
        get() = MSDK.getConfigs().enableDebug

    public fun setReportHandler(handler: ReportHandler) {
        reportHandler = handler
    }

    private fun logToFile(log: LogMessage) {
        fileLogger.logToFile(tag = TAG, log = log)
    }

    private fun getThreadInfo(): String {
        val calledFromThreadId = Thread.currentThread().id
        val calledFromThreadName = Thread.currentThread().name
        return "[thread_id:${calledFromThreadId} name=${calledFromThreadName}] "
    }

    private fun buildFormattedMessage(message: String): String {
        // An empty message skips the stack walk and returns "" with no caller or thread prefix.
        if (message.isNotEmpty()) {
            val lineInfo = generateLineInfo()
            val threadInfo = getThreadInfo()
            return try {
                lineInfo + threadInfo + stripTokens(message)
            } catch (e: Exception) {
                lineInfo + threadInfo + message
            }
        }
        return ""
    }

    private fun generateLineInfo(): String {
        val callStackElements = Thread.currentThread().stackTrace
        var stackElement: StackTraceElement? = null
        for (i in callStackElements.indices) {
            // Matches Logger's own class and a one-letter level method, then takes its caller: the
            // first frame after it outside Logger. Yields "" when no such frame is found.
            if (callStackElements[i].className == Logger::class.java.name &&
                (callStackElements[i].methodName == "e" ||
                        callStackElements[i].methodName == "w" ||
                        callStackElements[i].methodName == "i" ||
                        callStackElements[i].methodName == "d")
            ) {
                stackElement = callStackElements.drop(i).firstOrNull { it.className != Logger::class.java.name }
                break
            }
        }
        return if (stackElement == null) {
            ""
        } else {
            val simpleClassName = stackElement.className.substringAfterLast(".")
            "${stackElement.methodName}(${simpleClassName}.java:${stackElement.lineNumber}): "
        }
    }

    private fun log(log: LogMessage) {
        // Logcat and file output share this one flag check. Reporting in the public methods does
        // not depend on it.
        if (isDebugLogEnabled) {
            when (log.severity) {
                LogMessage.Severity.ERROR -> Log.e(TAG, log.message)
                LogMessage.Severity.INFO -> Log.i(TAG, log.message)
                LogMessage.Severity.DEBUG -> Log.d(TAG, log.message)
                LogMessage.Severity.WARNING -> Log.w(TAG, log.message)
            }

            logToFile(log)
        }
    }

    /**
     * Error level logging.
     */
    @JvmStatic
    public fun e(log: String) {
        val message = buildFormattedMessage(log)
        log(LogMessage(message, LogMessage.Severity.ERROR))
        reportHandler?.e(message)
    }

    /**
     * Error level logging.
     */
    @JvmStatic
    public fun e(e: Throwable) {
        val strInfo = StringBuilder()
        // Uses only the first frame of the throwable whose method is named e, formatted like a
        // stack-trace line. If no such frame exists, the full printed stack trace is used instead.
        // This path adds no caller or thread prefix and no token masking.
        for (elem in e.stackTrace) {
            if (elem.methodName == "e") {
                val simpleClassName = elem.className.substringAfterLast(".")
                strInfo.append("at ${elem.className}.${elem.methodName}(${simpleClassName}.java:${elem.lineNumber})")
                break
            }
        }
        if (strInfo.isEmpty()) {
            val writer = StringWriter()
            PrintWriter(writer).use { printWriter ->
                e.printStackTrace(printWriter)
                strInfo.append(writer.toString())
            }
        }
        val message = strInfo.toString()
        log(
            LogMessage(message, LogMessage.Severity.ERROR)
        )
        reportHandler?.e(message)
    }

    /**
     * Warning level logging.
     */
    @JvmStatic
    public fun w(log: String, report: Boolean = true) {
        val message = buildFormattedMessage(log)
        log(LogMessage(message, LogMessage.Severity.WARNING))
        if (report) {
            reportHandler?.w(message)
        }
    }

    /**
     * Warning level logging.
     */
    @JvmStatic
    public fun w(e: Throwable, report: Boolean = true) {
        // A null exception message becomes an empty string, which buildFormattedMessage turns into
        // an empty log line.
        w(e.message.orEmpty(), report)
    }

    /**
     * Debug level logging.
     */
    @JvmStatic
    public fun d(log: String) {
        // Gives Java callers a one-argument form, since the defaulted overload has no
        // @JvmOverloads. Kotlin calls with one argument also resolve here, and report is passed as
        // true.
        d(log, true)
    }

    /**
     * Debug level logging.
     */
    @JvmStatic
    public fun d(log: String, report: Boolean = true) {
        val message = buildFormattedMessage(log)
        log(LogMessage(message, LogMessage.Severity.DEBUG))
        if (report) {
            reportHandler?.d(message)
        }
    }

    /**
     * Info level logging.
     */
    @JvmStatic
    public fun i(log: String) {
        val message = buildFormattedMessage(log)
        log(LogMessage(message, LogMessage.Severity.INFO))
    }

    private fun stripTokens(log: String): String {
        // Masking runs only in the PRODUCTION environment; in other environments the message is
        // logged unchanged.
        return if (MSDK.getConfigs().environment == MSDK.Environment.PRODUCTION) {
            // The captured group already ends with '='
            log.replace(STRIP_TOKENS_REGEX) { "${it.groupValues[1]}******" }
        } else {
            log
        }
    }
}
