/*
 * Starts a web login screen for a platform and, separately, turns that screen's redirect URL into
 * an auth token. Subclasses supply only the WebAuthConfig. authorize packs the login params and a
 * fresh config into an intent and launches it through a launcher that is registered when the
 * handler is built. The returned ActivityResult is converted by
 * LoginWebAuthActivity.handleActivityResult and passed to the callback. handleRedirectUri reads
 * the code from the redirect, exchanges it on the IO dispatcher, and maps the response to an
 * AuthToken; any failure's error is passed through unchanged.
 */
package com.ixtefen.sdk.android.login.web

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.contract.ActivityResultContracts
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.toAuthToken
import com.ixtefen.sdk.android.login.web.api.LoginWebApi
import com.ixtefen.sdk.android.login.web.model.WebAuthConfig
import com.ixtefen.sdk.android.login.web.ui.LoginWebAuthActivity
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformType
import kotlinx.coroutines.withContext
import kotlin.reflect.KClass

internal abstract class LoginWebAuthHandler(
    private val activity: Activity,
    private val targetActivityClass: KClass<out LoginWebAuthActivity>,
    activityResultCaller: ActivityResultCaller
) : LoginAuthHandler(activity) {

    /**
     * Registration happens in the constructor because AndroidX only accepts
     * registerForActivityResult before the caller reaches STARTED, so the handler must be created
     * early. If callback is null when the result arrives, the result is dropped.
     */
    private val webActivityResultLauncher =
        activityResultCaller.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            callback?.onResult(LoginWebAuthActivity.handleActivityResult(result))
        }

    override fun authorize(loginParams: LoginParams) {
        Logger.d("Start ${PlatformType.getName(loginParams.platformType)} login")

        // The receiving activity reads the same extra keys. A new WebAuthConfig is built on every
        // launch.
        val intent = Intent(activity, targetActivityClass.java).apply {
            putExtra("EXTRA_LOGIN_PARAMS_KEY", loginParams)
            putExtra(LoginWebAuthActivity.EXTRA_AUTH_CONFIG_KEY, createWebAuthConfig(loginParams))
        }
        webActivityResultLauncher.launch(intent)
    }

    /**
     * Called once per authorize call, right before launch, so the config can depend on the given
     * params.
     */
    protected abstract fun createWebAuthConfig(loginParams: LoginParams): WebAuthConfig

    companion object {
        suspend fun handleRedirectUri(
            url: String,
            platformType: Int
        ): Result<AuthToken> {
            val codeResult = parseRedirectUrl(url, "code")
            if (codeResult is Result.Failure) {
                return Result.Failure(codeResult.error)
            }

            // Only the exchange runs on IO. The method then resumes in the caller's context to
            // build the result.
            val response = withContext(MSDKDispatchers.IO) {
                LoginWebApi.exchangeTokenByCode((codeResult as Result.Success).data)
            }
            if (response is Result.Failure) {
                return Result.Failure(response.error)
            }

            // toAuthToken receives the platform type and LoginError.ACCESS_TOKEN_EXCHANGE_FAILED
            // as its error value.
            return (response as Result.Success).data.toAuthToken(
                platformType,
                LoginError.ACCESS_TOKEN_EXCHANGE_FAILED
            )
        }

        private fun parseRedirectUrl(url: String, key: String): Result<String> {
            // Any exception from Uri.parse is caught and reported as INVALID_PARAMETERS with a
            // cause message, not thrown.
            val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return Result.Failure(
                CommonError.INVALID_PARAMETERS.withCauseMessage(
                    "Redirect url parse failed"
                )
            )

            val value = uri.getQueryParameter(key)
            // An empty value such as "?code=" counts as missing.
            if (!value.isNullOrEmpty()) {
                Logger.d("parseAuthorizeUrl success")
                return Result.Success(value)
            }

            Logger.w("parseAuthorizeUrl failed", false)
            val error = uri.getQueryParameter("error")
            if (!error.isNullOrEmpty()) {
                // Only "access_denied" gets its own error, USER_BANNED. Any other error value, or
                // a URL with no code and no error, falls through to INVALID_PARAMETERS.
                if (error == "access_denied") {
                    return Result.Failure(LoginError.USER_BANNED)
                }
            }

            return Result.Failure(CommonError.INVALID_PARAMETERS)
        }
    }
}
