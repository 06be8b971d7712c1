/*
 * Handles SSO login by launching the installed Twitter app's single sign-on activity through an
 * activity-result launcher. launch first looks for an SSO package that passes the check. The
 * result returns through handleOnActivityResult, where a cancellation goes to the callback
 * supplied through setTwitterCallback, which takes precedence over the inherited one.
 */
package com.twitter.sdk.android.core.identity

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.launchSafely
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.PlatformError
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterSession

class CustomSSOAuthHandler : SSOAuthHandler, AuthorizeLauncher {

    /**
     * The request code comes from authConfig, and handleOnActivityResult matches results against
     * that same code.
     */
    constructor(launcher: ActivityResultLauncher<Intent>, authConfig: TwitterAuthConfig) : super(
        authConfig,
        null,
        authConfig.requestCode,
    ) {
        this.launcher = launcher
    }

    private val launcher: ActivityResultLauncher<Intent>
    private var callback: Callback<TwitterSession>? = null

    override fun setTwitterCallback(callback: Callback<TwitterSession>) {
        this.callback = callback
    }

    /**
     * Uses the superclass callback until setTwitterCallback has been called.
     */
    override fun getCallback(): Callback<TwitterSession> = callback ?: super.getCallback()

    override fun launch(activity: Activity): Result<String> {
        // A null package means no SSO app passed the check. The launch then fails with
        // CANNOT_START_ACTIVITY without touching the launcher.
        val singleSignOnPackage = availableSSOPackage(activity.packageManager)
            ?: return Result.Failure(
                PlatformError.CANNOT_START_ACTIVITY.withCauseMessage("Twitter SSO app signature check failed"),
            )
        val componentName = ComponentName(singleSignOnPackage, "com.twitter.android.SingleSignOnActivity")
        // The consumer key and secret go to the SSO activity as the "ck" and "cs" extras, and the
        // Result from launchSafely is returned.
        return launcher.launchSafely(
            Intent()
                .setComponent(componentName)
                .putExtra("ck", authConfig.consumerKey)
                .putExtra("cs", authConfig.consumerSecret),
        )
    }

    override fun handleOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // A cancelled SSO activity is reported to our own callback when one is set
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_CANCELED) {
            // With no callback set, a cancellation falls through to the superclass handling.
            if (callback != null) {
                callback!!.failure(TwitterCancelAuthException("Twitter SSO canceled"))
                return true
            }
        }
        return super.handleOnActivityResult(requestCode, resultCode, data)
    }
}
