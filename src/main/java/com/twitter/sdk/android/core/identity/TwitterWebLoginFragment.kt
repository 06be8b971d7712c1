/*
 * Signs a user in with three-legged OAuth 1.0a in a Custom Tab and reports the outcome through a
 * view model scoped to the host activity. `show` checks that Custom Tabs are supported and that
 * the host is a FragmentActivity, then attaches this fragment with the auth config in its
 * arguments. On first creation the fragment requests a temporary token and opens the authorize
 * URL. It then waits for the Custom Tabs listener to deliver the redirect deep link, checks it,
 * reads the verifier and exchanges it for an access token. Success, cancellation and errors each
 * re-enable deep link components and post an ActivityResult to OAuthViewModel, and the request
 * token is kept across recreation through the saved instance state.
 */
package com.twitter.sdk.android.core.identity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.exts.onBackPressed
import com.ixtefen.sdk.android.exts.showFragment
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.twitter.TwitterAuthManager
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.webview.CustomTabsManager
import com.ixtefen.sdk.android.widget.LoadingDialog
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterAuthException
import com.twitter.sdk.android.core.TwitterAuthToken
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.internal.TwitterApi
import com.twitter.sdk.android.core.internal.network.UrlUtils
import com.twitter.sdk.android.core.internal.oauth.CustomOAuth1aService
import com.twitter.sdk.android.core.internal.oauth.OAuthResponse
import java.net.URI

/**
 * Has no view of its own; it ties the OAuth flow, the loading dialog and the Custom Tabs listener
 * to the host activity's lifecycle.
 */
internal class TwitterWebLoginFragment : Fragment() {

    // Scoped to the host activity so the result can be observed from there.
    private val oAuthViewModel: OAuthViewModel by activityViewModels()

    private lateinit var loadingDialog: LoadingDialog
    private lateinit var customTabsManager: CustomTabsManager

    private var oauthService: CustomOAuth1aService? = null
    private var authConfig: TwitterAuthConfig? = null
    /**
     * Issued in the temporary-token step and needed again for the access-token exchange, so it is
     * also written to the saved state.
     */
    private var requestToken: TwitterAuthToken? = null

    /**
     * Creates the service on first use and caches it, so the token requests and the callback URL
     * check share one instance.
     */
    private fun getOAuthService(): CustomOAuth1aService {
        return oauthService ?: CustomOAuth1aService(
            TwitterCore.getInstance(),
            TwitterApi()
        ).also { s ->
            oauthService = s
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the host is not a ComponentActivity, nothing is set up and no result is ever posted.
        val activity = requireActivity() as? ComponentActivity ?: return
        // Records the host activity's class name with the auth manager;
        // reactivateDeeplinkComponents later turns deep link components back on.
        TwitterAuthManager.setActiveDeeplinkComponent(activity.javaClass.name)

        customTabsManager = CustomTabsManager(activity)
        loadingDialog = LoadingDialog(activity)

        arguments?.let { bundle ->
            val authConfig = if (BuildEnv.Version.isAndroid13orAbove()) {
                bundle.getParcelable(EXTRA_AUTH_CONFIG, TwitterAuthConfig::class.java)
            } else {
                @Suppress("DEPRECATION")
                bundle.getParcelable<Parcelable>(EXTRA_AUTH_CONFIG) as? TwitterAuthConfig
            }
            if (authConfig != null) {
                this.authConfig = authConfig
                // Only a fresh creation starts the flow. After recreation the Custom Tab opened
                // earlier is still in progress, so only the saved request token is restored.
                if (savedInstanceState == null) {
                    loadingDialog.showSafely()
                    getOAuthService().requestTempToken(object : Callback<OAuthResponse>() {
                        override fun success(response: Result<OAuthResponse>) {
                            val token = response.data?.authToken ?: return
                            requestToken = token

                            // The authorize URL is built from the temporary token just received.
                            val authorizeUrl = getOAuthService().getAuthorizeUrl(requestToken)
                            customTabsManager.open(authorizeUrl)

                            loadingDialog.dismiss()
                        }

                        override fun failure(error: TwitterException) {
                            loadingDialog.dismiss()
                            // The caller receives only this fixed message; the TwitterException
                            // from the service is not passed on.
                            handleAuthError(TwitterAuthException("Failed to get request token"))
                        }
                    })
                } else {
                    requestToken = if (BuildEnv.Version.isAndroid13orAbove()) {
                        savedInstanceState.getParcelable(EXTRA_REQUEST_TOKEN, TwitterAuthToken::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        savedInstanceState.getParcelable<Parcelable>(EXTRA_REQUEST_TOKEN) as? TwitterAuthToken
                    }
                }

                // Set on every creation, including recreation, so a redirect that arrives after a
                // configuration change still reaches the current instance.
                customTabsManager.setListener(buildCustomTabsListener())

                // Back press only re-enables deep link components; it posts no result.
                onBackPressed {
                    reactivateDeeplinkComponents()
                }
            }
        }
    }

    private fun handleCancelAuth() {
        handleAuthError(TwitterCancelAuthException("Authorization failed, request was canceled."))
    }

    private fun reactivateDeeplinkComponents() {
        TwitterAuthManager.setDeeplinkComponentsEnable(true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written even when null; onCreate reads it back only when savedInstanceState is non-null.
        outState.putParcelable(EXTRA_REQUEST_TOKEN, requestToken)
    }

    private fun buildCustomTabsListener(): CustomTabsManager.Listener =
        object : CustomTabsManager.Listener {
            override fun onCanceled() {
                handleCancelAuth()
            }

            // On success the data is the deep link string that the Custom Tab redirected to.
            override fun onResult(result: com.ixtefen.sdk.android.Result<String>) {
                if (result is com.ixtefen.sdk.android.Result.Failure) {
                    handleAuthError(TwitterAuthException(result.error.localizedMessage))
                } else {
                    val authConfig = authConfig ?: return
                    val callbackUrl = getOAuthService().buildCallbackUrl(authConfig)
                    val deepLink = (result as com.ixtefen.sdk.android.Result.Success<String>).data

                    // This is a prefix match, so a link that starts with the callback URL and
                    // carries query parameters passes, while a link with any other prefix is
                    // rejected as a mismatch.
                    if (deepLink.startsWith(callbackUrl)) {
                        handleAuthResult(deepLink)
                    } else {
                        handleAuthError(TwitterAuthException("Authorization failed, deep link mismatch."))
                    }
                }
            }
        }

    private fun handleAuthResult(deepLink: String) {
        // URI.create throws on a malformed string; runCatching turns that into null, which is
        // handled as an error below.
        val uri = kotlin.runCatching { URI.create(deepLink) }.getOrNull()

        if (uri == null) {
            handleAuthError(TwitterAuthException("Authorization failed, failed to parse deeplink uri"))
            return
        }

        val params = UrlUtils.getQueryParams(uri, false)
        // The presence of the denied parameter alone, whatever its value, counts as a user
        // cancellation.
        if (params.containsKey(DEEPLINK_PARAM_DENIED)) {
            handleCancelAuth()
            return
        }

        val verifier = params["oauth_verifier"]
        if (verifier == null) {
            handleAuthError(TwitterAuthException("Failed to get authorization, bundle incomplete"))
            return
        }

        // Exchanges the verifier together with the stored request token; the result arrives in the
        // callback built below.
        getOAuthService().requestAccessToken(
            buildRequestAccessTokenCallback(),
            requestToken,
            verifier
        )
    }

    /**
     * Shows the loading dialog as a side effect of building the callback, so it stays visible for
     * the whole exchange; each branch of the callback dismisses it.
     */
    private fun buildRequestAccessTokenCallback(): Callback<OAuthResponse> {
        loadingDialog.showSafely()

        return object : Callback<OAuthResponse>() {
            override fun success(result: Result<OAuthResponse>) {
                loadingDialog.dismiss()

                // The observer receives the screen name, the user id, the token under "tk" and the
                // secret under "ts".
                val data = Intent().apply {
                    val response = result.data
                    putExtra("screen_name", response.userName)
                    putExtra("user_id", response.userId)
                    putExtra("tk", response.authToken.token)
                    putExtra("ts", response.authToken.secret)
                }

                // Deep link components are re-enabled before the result is posted, in the same
                // order as in handleAuthError.
                reactivateDeeplinkComponents()
                onActivityResult(
                    ActivityResult(
                        Activity.RESULT_OK,
                        data
                    )
                )
            }

            override fun failure(error: TwitterException) {
                loadingDialog.dismiss()
                handleAuthError(TwitterAuthException("Failed to get access token"))
            }
        }
    }

    /**
     * RESULT_FIRST_USER marks an error, as opposed to RESULT_OK. The exception travels as a
     * Serializable extra under "auth_error", and a cancellation arrives as
     * TwitterCancelAuthException.
     */
    private fun handleAuthError(error: TwitterAuthException) {
        reactivateDeeplinkComponents()
        onActivityResult(
            ActivityResult(
                Activity.RESULT_FIRST_USER,
                Intent().apply {
                    putExtra("auth_error", error)
                }
            )
        )
    }

    private fun onActivityResult(result: ActivityResult) {
        // activityViewModels needs an attached activity, so a result that arrives after the
        // fragment is removed is dropped.
        if (isAdded) {
            oAuthViewModel.setActivityResult(result)
        }
    }

    internal class OAuthViewModel : ViewModel() {

        /**
         * LiveData keeps the latest value, so an observer that registers after the post still
         * receives that result once its owner becomes active.
         */
        private val result = MutableLiveData<ActivityResult>()

        fun observeResult(lifecycleOwner: LifecycleOwner, observer: Observer<ActivityResult>) {
            result.observe(lifecycleOwner, observer)
        }

        fun setActivityResult(result: ActivityResult) {
            // setValue must run on the main thread.
            this.result.value = result
        }
    }

    companion object {

        private const val EXTRA_AUTH_CONFIG = "AUTH_CONFIG"
        private const val EXTRA_REQUEST_TOKEN = "REQUEST_TOKEN"
        private const val DEEPLINK_PARAM_DENIED = "denied"

        /**
         * Returns SUCCESS as soon as the fragment is shown; the actual sign-in outcome arrives
         * later through OAuthViewModel.
         */
        fun show(
            activity: Activity,
            authConfig: TwitterAuthConfig
        ): com.ixtefen.sdk.android.Result<String> {
            if (!CustomTabsManager.isSupport(activity)) {
                return com.ixtefen.sdk.android.Result.Failure(
                    CommonError.UNSUPPORTED_OPERATION
                        .withCauseMessage("Custom tabs is not supported.")
                )
            }

            // Wrapping the type check in a Result lets its failure flow out through the same
            // return as the Custom Tabs check.
            val result: com.ixtefen.sdk.android.Result<FragmentActivity> = if (activity !is FragmentActivity) {
                com.ixtefen.sdk.android.Result.Failure(
                    CommonError.UNSUPPORTED_OPERATION.withCauseMessage(
                        "The activity ${activity::class.qualifiedName} must be inherited from ${FragmentActivity::class.qualifiedName}"
                    )
                )
            } else {
                com.ixtefen.sdk.android.Result.Success(activity)
            }

            if (result is com.ixtefen.sdk.android.Result.Success) {
                val fragment = TwitterWebLoginFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable(EXTRA_AUTH_CONFIG, authConfig)
                    }
                }
                result.data.showFragment(fragment)
            }

            // Success from the type check maps to the shared SUCCESS value; a failure is returned
            // unchanged.
            return when (result) {
                is com.ixtefen.sdk.android.Result.Success -> com.ixtefen.sdk.android.Result.SUCCESS
                is com.ixtefen.sdk.android.Result.Failure -> result
            }
        }
    }
}
