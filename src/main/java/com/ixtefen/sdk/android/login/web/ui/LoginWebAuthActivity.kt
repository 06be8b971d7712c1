/*
 * Hosts a WebView that runs a web login and returns the outcome to the activity that launched it.
 * onCreate reads LoginParams and WebAuthConfig from the launch intent, sets up the page and loads
 * the auth URL. It then waits for LoginWebViewClient callbacks: a redirect is converted by
 * LoginWebAuthHandler into a Result, and an error becomes a Failure. Every outcome goes through
 * onResult, which sets the activity result and finishes. The launcher decodes that result with
 * handleActivityResult.
 */
package com.ixtefen.sdk.android.login.web.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.BuildEnv.Version
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.Result.Failure
import com.ixtefen.sdk.android.Result.Success
import com.ixtefen.sdk.android.exts.loadUrlWithAutoSwitch
import com.ixtefen.sdk.android.exts.openExternalBrowser
import com.ixtefen.sdk.android.exts.requestActionBarOverlay
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.web.LoginWebAuthHandler
import com.ixtefen.sdk.android.login.web.databinding.ActivityLoginWebAuthBinding
import com.ixtefen.sdk.android.login.web.model.WebAuthConfig
import com.ixtefen.sdk.android.login.web.model.WebLoginParams
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.utils.CookieManagerCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class LoginWebAuthActivity : AppCompatActivity() {

    /**
     * Set only when both intent extras are present; if either is missing the activity finishes
     * without touching these fields.
     */
    private lateinit var binding: ActivityLoginWebAuthBinding
    private lateinit var webAuthConfig: WebAuthConfig

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate and before any content view is set.
        requestActionBarOverlay()
        super.onCreate(savedInstanceState)
        val params = intent.getLoginParamsOrNull()
        val authConfig = intent.getWebAuthConfigOrNull()
        when {
            // A missing or wrongly typed extra ends the activity at once with INVALID_PARAMETERS
            // and RESULT_CANCELED, before any layout is inflated.
            params == null || authConfig == null -> {
                onResult(CommonError.INVALID_PARAMETERS)
            }

            else -> {
                webAuthConfig = authConfig
                // Captured here so the redirect callback can pass it to LoginWebAuthHandler later.
                val platformType = params.platformType
                binding = ActivityLoginWebAuthBinding.inflate(layoutInflater)
                setContentView(binding.root)

                binding.tvBack.isVisible = authConfig.enableBackButton
                binding.tvBack.setOnClickListener {
                    // Goes through the dispatcher instead of calling finish, so any registered
                    // back callbacks get the event first.
                    onBackPressedDispatcher.onBackPressed()
                }
                binding.tvClose.isVisible = authConfig.enableCloseButton
                binding.tvClose.setOnClickListener {
                    // Finishes without setResult, so the caller receives RESULT_CANCELED with no
                    // data, which handleActivityResult maps to USER_CANCELLED.
                    finish()
                }

                // A title is shown only for WebLoginParams with a non-empty pageTitle; in every
                // other case the action bar is hidden.
                val title = retrieveTitle(params)
                if (!title.isNullOrEmpty()) {
                    this.title = title
                } else {
                    supportActionBar?.hide()
                }

                // The cache and cookies are cleared before the page loads, so no state stored from
                // earlier sessions is sent with this login.
                binding.webview.clearCache(true)
                CookieManagerCompat.removeAllCookies()
                binding.webview.interceptBackPressed(true)
                // Downloads are not handled inside the WebView; their URL is handed to an external
                // browser in a new task.
                binding.webview.setDownloadListener { url, _, _, _, _ ->
                    openExternalBrowser(url, Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                binding.webview.settings.setBuiltInZoomControls(true)
                // Created through the overridable factory so subclasses can supply their own
                // client.
                binding.webview.webViewClient = buildWebViewClient(
                    webAuthConfig = authConfig,
                    callback = object : LoginWebViewClient.Callback {
                        override fun onReceivedError(error: MSDKError) {
                            onResult(error)
                        }

                        override fun handleRedirectUri(url: String) {
                            this@LoginWebAuthActivity.handleRedirectUri(url, platformType)
                        }
                    },
                )
                // Main.immediate runs the coroutine without a redispatch when the caller is
                // already on the main thread. Only a failed load is handled here; after a
                // successful load the flow continues through the client callbacks.
                lifecycleScope.launch(Dispatchers.Main.immediate) {
                    val result = binding.webview.loadUrlWithAutoSwitch(authConfig.toAuthUrl(params))
                    if (result is Failure) {
                        onResult(result)
                    }
                }
            }
        }
    }

    protected open fun buildWebViewClient(
        webAuthConfig: WebAuthConfig,
        callback: LoginWebViewClient.Callback,
    ): LoginWebViewClient = LoginWebViewClient(
        webAuthConfig = webAuthConfig,
        callback = callback,
    )

    /**
     * lifecycleScope ties the coroutine to the activity, so it is cancelled if the activity is
     * destroyed before the handler returns.
     */
    private fun handleRedirectUri(url: String, platformType: Int) {
        lifecycleScope.launch(Dispatchers.Main.immediate) {
            val result = LoginWebAuthHandler.handleRedirectUri(
                url = url,
                platformType = platformType,
            )
            onResult(result)
        }
    }

    /**
     * Protected so subclasses can end the flow with an error; it wraps the error as a Failure.
     */
    protected fun onResult(error: MSDKError) {
        onResult(Failure(error))
    }

    /**
     * The extra keys here must match the ones read by getResultTokenOrNull and getErrorOrNull. A
     * Success returns RESULT_OK with the token, and a Failure returns RESULT_CANCELED with the
     * error.
     */
    private fun onResult(result: Result<AuthToken>) {
        val intent = Intent().apply {
            when (result) {
                is Success -> putExtra("RESULT_TOKEN_KEY", result.data)
                is Failure -> putExtra("RESULT_ERROR", result.error)
            }
        }
        setResult(if (result is Failure) Activity.RESULT_CANCELED else Activity.RESULT_OK, intent)
        finish()
    }

    companion object {
        const val EXTRA_AUTH_CONFIG_KEY = "EXTRA_AUTH_CONFIG_KEY"

        /**
         * RESULT_OK without a readable token gives Failure(INVALID_TOKEN). Any other code uses the
         * stored error, or USER_CANCELLED when there is none, as happens after the close button.
         */
        fun handleActivityResult(result: ActivityResult): Result<AuthToken> = when (result.resultCode) {
            Activity.RESULT_OK -> result.data?.getResultTokenOrNull()?.let { Success(it) } ?: Failure(LoginError.INVALID_TOKEN)
            else -> Failure(result.data?.getErrorOrNull() ?: CommonError.USER_CANCELLED)
        }

        /**
         * Android 13 and above use the typed overload. Older versions use the deprecated one with
         * a safe cast, so a value of the wrong type yields null.
         */
        private fun Intent.getResultTokenOrNull(): AuthToken? = if (Version.isAndroid13orAbove()) {
            getSerializableExtra("RESULT_TOKEN_KEY", AuthToken::class.java)
        } else {
            @Suppress("DEPRECATION")
            getSerializableExtra("RESULT_TOKEN_KEY") as? AuthToken
        }

        private fun Intent.getErrorOrNull(): MSDKError? = if (Version.isAndroid13orAbove()) {
            getSerializableExtra("RESULT_ERROR", MSDKError::class.java)
        } else {
            @Suppress("DEPRECATION")
            getSerializableExtra("RESULT_ERROR") as? MSDKError
        }
    }

    private fun retrieveTitle(loginParams: LoginParams) = (loginParams as? WebLoginParams)?.pageTitle

    /**
     * The launcher must store the params under this literal key; otherwise onCreate treats the
     * intent as invalid.
     */
    private fun Intent.getLoginParamsOrNull(): LoginParams? = if (Version.isAndroid13orAbove()) {
        getParcelableExtra("EXTRA_LOGIN_PARAMS_KEY", LoginParams::class.java)
    } else {
        @Suppress("DEPRECATION")
        getParcelableExtra<Parcelable>("EXTRA_LOGIN_PARAMS_KEY") as? LoginParams
    }

    private fun Intent.getWebAuthConfigOrNull(): WebAuthConfig? = if (Version.isAndroid13orAbove()) {
        getParcelableExtra(EXTRA_AUTH_CONFIG_KEY, WebAuthConfig::class.java)
    } else {
        @Suppress("DEPRECATION")
        getParcelableExtra<Parcelable>(EXTRA_AUTH_CONFIG_KEY) as? WebAuthConfig
    }
}
