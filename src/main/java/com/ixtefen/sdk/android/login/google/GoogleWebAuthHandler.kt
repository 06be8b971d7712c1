/*
 * Signs in with Google through a browser Custom Tab and not the native sign-in SDK. authorize
 * checks Custom Tabs support and the manifest redirect filter, then builds the auth URL and opens
 * it. The outcome returns through the listener installed in init, which reports failures and
 * cancellation directly or, on success, turns the redirect URI into a login result through
 * LoginWebAuthHandler on the main thread. Coroutines run in the scope delegated from the
 * activity's lifecycle scope. Sign-out has nothing to clear and reports success.
 */
package com.ixtefen.sdk.android.login.google

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.login.LoginConstants
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.handler.LoginUnAuthHandler
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.web.LoginWebAuthHandler
import com.ixtefen.sdk.android.login.web.model.WebAuthConfig
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.ixtefen.sdk.android.utils.PackageManagerUtils
import com.ixtefen.sdk.android.webview.CustomTabsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class GoogleWebAuthHandler(
    private val activity: Activity
) : LoginAuthHandler(activity), LoginUnAuthHandler, CoroutineScope by activity.getLifecycleScope() {

    /**
     * Null when the activity is not a ComponentActivity; then no listener is set and authorize
     * opens nothing once its checks pass.
     */
    private val customTabsManager = (activity as? ComponentActivity)?.let {
        CustomTabsManager(it)
    }

    init {
        customTabsManager?.setListener(object : CustomTabsManager.Listener {
            override fun onResult(result: Result<String>) {
                if (result is Result.Failure) {
                    callback?.onResult(Result.Failure(result.error.withCauseMessage()))
                    return
                }


                // Main.immediate runs the block at once when already on the main thread; otherwise
                // it posts the block to the main thread.
                launch(Dispatchers.Main.immediate) {
                    callback?.onResult(
                        LoginWebAuthHandler.handleRedirectUri(
                            (result as Result.Success<String>).data,
                            PlatformType.GOOGLE
                        )
                    )
                }
            }

            override fun onCanceled() {
                callback?.onResult(Result.Failure(CommonError.USER_CANCELLED.withCauseMessage()))
            }

        })
    }

    /**
     * Endpoint and redirect come from LoginConstants; client_id is the app ID from metadata, and
     * platform is a fixed value sent as is.
     */
    private fun createWebAuthConfig(): WebAuthConfig {
        return WebAuthConfig(
            url = LoginConstants.WEB_AUTH_URL,
            redirectUri = LoginConstants.REDIRECT_URL,
            params = mutableMapOf(
                "client_id" to MetaDataProvider.getAppId(),
                "platform" to "8",
            )
        )
    }

    override fun authorize(loginParams: LoginParams) {
        if (!CustomTabsManager.isSupport(activity)) {
            callback?.onResult(
                Result.Failure(
                    CommonError.UNSUPPORTED_OPERATION.withCauseMessage(
                        "Custom tabs is not supported."
                    )
                )
            )
            return
        }

        // Without an activity that handles the redirect URI as a browsable VIEW link, the browser
        // could not hand the result back to the app, so the flow fails early.
        if (!hasRedirectUriIntentFilter()) {
            callback?.onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage("Missing configuration in AndroidManifest")))
            return
        }

        // toAuthUrl combines the config with loginParams.
        val authUrl = createWebAuthConfig().toAuthUrl(loginParams)

        customTabsManager?.open(authUrl)
    }

    private fun hasRedirectUriIntentFilter(): Boolean {
        val redirectUri = Uri.parse(LoginConstants.REDIRECT_URL)
        // The intent mirrors how a browser opens the redirect link, with the redirect URI as data
        // and the DEFAULT and BROWSABLE categories.
        return PackageManagerUtils.hasActivity(Intent(Intent.ACTION_VIEW).apply {
            data = redirectUri
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
        })
    }

    override suspend fun unAuthorize(): Boolean {
        // nothing to do
        return true
    }

}
