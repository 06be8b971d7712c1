/*
 * Reports device resources through the application context: free memory and free data-partition
 * space as size-plus-percent strings, core count, heap limit and tablet screen class. Each display
 * getter queries the system once and passes that one snapshot to both the size and the percent
 * helper so the two figures agree. It also copies text to the clipboard and shows a toast
 * describing whether that worked.
 */
package com.ixtefen.sdk.android.utils

import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.os.Environment
import android.os.StatFs
import android.text.format.Formatter
import android.widget.Toast

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object DeviceUtils {

  private val currentMemoryInfo
    get() = ActivityManager.MemoryInfo().apply {
      val am = MSDK.application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      am.getMemoryInfo(this)
    }

  private fun getFreeMemory(memoryInfo: ActivityManager.MemoryInfo = currentMemoryInfo) =
    memoryInfo.availMem

  /**
   * With availMem 2147483648 and totalMem 8589934592 this gives 25.0; converting the divisor to
   * Float avoids Long division truncating the ratio to 0.
   */
  private fun getFreeMemoryPercent(memoryInfo: ActivityManager.MemoryInfo = currentMemoryInfo) =
    memoryInfo.availMem / memoryInfo.totalMem.toFloat() * 100f

  val freeMemoryDisplay: String
    get() = currentMemoryInfo
      .run {
        val freeMemory = Formatter.formatShortFileSize(MSDK.application, getFreeMemory(this))
        // Two decimals in the locale from LocaleUtils, so 25.0 becomes 25.00, or 25,00 where a
        // comma is the decimal separator.
        val freeMemoryPercent = String.format(LocaleUtils.getLocale(), "%.2f", getFreeMemoryPercent(this))
        "$freeMemory ($freeMemoryPercent%)"
      }

  private val dataDirStatFs
    get() = StatFs(Environment.getDataDirectory().path)

  /**
   * Bytes free to the app, as the free block count times the block size.
   */
  private fun getFreeDiskSpace(statFs: StatFs) = statFs.availableBlocksLong * statFs.blockSizeLong

  private fun getFreeDiskSpacePercent(statFs: StatFs) =
    statFs.availableBlocksLong / statFs.blockCountLong.toFloat() * 100f

  val freeDiskSpaceDisplay: String
    get() = dataDirStatFs
      .run {
        val freeDiskSpace = Formatter.formatShortFileSize(MSDK.application, getFreeDiskSpace(this))
        val freeDiskSpacePercent = String.format(LocaleUtils.getLocale(), "%.2f", getFreeDiskSpacePercent(this))
        "$freeDiskSpace ($freeDiskSpacePercent%)"
      }

  fun copyTextToClipboard(label: String, content: CharSequence) {
    val context = MSDK.application
    val clip = ClipData.newPlainText(label, content)
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val toastText = clip.runCatching(clipboard::setPrimaryClip)
      .fold(
        onSuccess = { context.getString(R.string.copy_to_clipboard) },
        onFailure = { context.getString(R.string.copy_to_clipboard_failed, it.message.orEmpty()) }
      )
    // Toasts must be shown on the main thread; the immediate dispatcher runs this inline when the
    // caller is already there.
    GlobalScope.launch(Dispatchers.Main.immediate) {
      Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show()
    }
  }

  fun isTablet() = (MSDK.application.resources.configuration.screenLayout and
      Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE

  val cpuCount: Int
    get() = Runtime.getRuntime().availableProcessors()

  /**
   * maxMemory is in bytes, so this is the heap limit in KiB, for example 268435456 becomes 262144.
   */
  val maxMemory: Int
    get() = (Runtime.getRuntime().maxMemory().div(1024)).toInt()
}
