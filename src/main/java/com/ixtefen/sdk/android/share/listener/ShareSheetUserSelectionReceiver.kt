/*
 * Logs the component the user picked in the system share sheet. It hands nothing back to the share
 * flow.
 */
package com.ixtefen.sdk.android.share.listener

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.log.Logger

/**
 * Told by the system share sheet which app the user picked.
 */
class ShareSheetUserSelectionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Android 13 and above use the typed getParcelableExtra; older versions use the deprecated
        // untyped call.
        val chosen = if (BuildEnv.Version.isAndroid13orAbove()) {
            intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT)
        }
        // If there is no chosen component, the log shows "null".
        Logger.i("share sheet: ${chosen?.flattenToShortString()} chosen")
    }
}
