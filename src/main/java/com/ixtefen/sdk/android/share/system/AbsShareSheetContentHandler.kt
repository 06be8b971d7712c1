/*
 * Base for share handlers that hand an Intent to the system chooser sheet. Subclasses build a send
 * Intent, wrap it with createChooser and start it through activityResultLauncher. When the chooser
 * returns, the handler reports SUCCESS to its callback.
 */
package com.ixtefen.sdk.android.share.system

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.R
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.toMutable
import com.ixtefen.sdk.android.model.PendingIntentFlag
import com.ixtefen.sdk.android.share.handler.ShareContentHandler
import com.ixtefen.sdk.android.share.listener.ShareSheetUserSelectionReceiver
import com.ixtefen.sdk.android.share.model.ShareContent

abstract class AbsShareSheetContentHandler<T : ShareContent>(
    activity: Activity,
    activityResultCaller: ActivityResultCaller,
) : ShareContentHandler<T>(activity) {

    /**
     * Registered during construction, so AndroidX requires the handler to be built before its
     * caller reaches STARTED. The result and its code are ignored, and any return from the chooser
     * counts as success; nothing is reported if callback is null.
     */
    protected val activityResultLauncher: ActivityResultLauncher<Intent> =
        activityResultCaller.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            callback?.onResult(Result.SUCCESS)
        }

    protected fun createChooser(intent: Intent): Intent {
        val title = MSDK.application.getString(R.string.share_sheet_title)
        // On this branch the chooser also gets an IntentSender, so the system can broadcast the
        // chosen target to ShareSheetUserSelectionReceiver; the other branch gets no such report.
        return if (BuildEnv.Version.isAndroid5Above()) {
            Intent.createChooser(intent, title, createIntentSender())
        } else {
            Intent.createChooser(intent, title)
        }
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private fun createIntentSender(): IntentSender {
        val intent = Intent(MSDK.application, ShareSheetUserSelectionReceiver::class.java)
        // Request code 0 with UPDATE_CURRENT makes every call resolve to the same PendingIntent,
        // which is updated rather than created anew.
        return PendingIntent.getBroadcast(
            MSDK.application,
            0,
            intent,
            PendingIntentFlag.UPDATE_CURRENT.toMutable()
        ).intentSender
    }

}
