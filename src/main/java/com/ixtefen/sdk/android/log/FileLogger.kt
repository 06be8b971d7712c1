package com.ixtefen.sdk.android.log

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.model.LogMessage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Appends log lines to files/msdk_logs/msdk-<date>.log of the app, one file a day, on its own
 * thread so callers never wait for the disk.
 */
internal class FileLogger {

    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "msdk-file-logger").apply { isDaemon = true }
    }
    private val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    val directory: File get() = File(MSDK.application.filesDir, "msdk_logs")

    fun logToFile(tag: String, log: LogMessage) {
        val now = Date()
        val line = "${timeFormat.format(now)} ${log.severity.value} $tag ${log.message}\n"
        val file = File(directory, "msdk-${dayFormat.format(now)}.log")
        executor.execute {
            runCatching {
                file.parentFile?.mkdirs()
                file.appendText(line)
            }
        }
    }
}
