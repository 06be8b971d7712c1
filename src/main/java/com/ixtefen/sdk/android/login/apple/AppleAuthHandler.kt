/*
 * Supplies the web login configuration for Apple: the handler reuses the generic web-auth flow of
 * LoginWebAuthHandler, plugging in AppleAuthActivity as the screen to launch and a fixed
 * WebAuthConfig.
 */
package com.ixtefen.sdk.android.login.apple

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.login.LoginConstants
import com.ixtefen.sdk.android.login.apple.ui.AppleAuthActivity
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.web.LoginWebAuthHandler
import com.ixtefen.sdk.android.login.web.model.WebAuthConfig
import com.ixtefen.sdk.android.utils.MetaDataProvider

internal class AppleAuthHandler(
    activity: Activity,
    activityResultCaller: ActivityResultCaller,
) : LoginWebAuthHandler(activity, AppleAuthActivity::class, activityResultCaller) {

    /**
     * Ignores loginParams, so every call yields the same login and redirect URLs; only client_id
     * can vary, because the app id is read from MetaDataProvider on each call.
     */
    override fun createWebAuthConfig(loginParams: LoginParams): WebAuthConfig {
        return WebAuthConfig(
            LoginConstants.WEB_AUTH_URL,
            LoginConstants.REDIRECT_URL,
            mutableMapOf(
                "client_id" to MetaDataProvider.getAppId(),
                "platform" to "10",
                "prompt" to "login"
            ),
            false,
            false
        )
    }
}
