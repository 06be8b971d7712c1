/*
 * A common contract for Twitter login handlers: they start login from an activity and accept the
 * callback that will receive the session.
 */
package com.twitter.sdk.android.core.identity

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.TwitterSession

interface AuthorizeLauncher {
    fun launch(activity: Activity): Result<String>
    fun setTwitterCallback(callback: Callback<TwitterSession>)
}
