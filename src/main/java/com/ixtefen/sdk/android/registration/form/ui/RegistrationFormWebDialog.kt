/*
 * Shows the registration web form in a dialog and turns its outcome into a
 * RegistrationFormCallback result. The dialog registers a provider that creates the JS bridge for
 * its web view during setup and removes it on dismiss; show then loads the form URL with the
 * token, region, app id and locale as query parameters. Load errors from the web view or the front
 * end bring up one reusable error overlay, and a cancel reports a success built from the API
 * responses.
 */
package com.ixtefen.sdk.android.registration.form.ui

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.openExternalBrowser
import com.ixtefen.sdk.android.exts.toUrlParams
import com.ixtefen.sdk.android.jsInterface.JsInterfaceRegistry
import com.ixtefen.sdk.android.jsInterface.JsInterfaceRegistry.JsInterfaceProvider
import com.ixtefen.sdk.android.login.getActiveToken
import com.ixtefen.sdk.android.registration.form.RegistrationFormCallback
import com.ixtefen.sdk.android.registration.form.api.GameRequirementResponse
import com.ixtefen.sdk.android.registration.form.api.UserVerificationInfoResponse
import com.ixtefen.sdk.android.registration.form.jsInterface.RegistrationFormJsInterface
import com.ixtefen.sdk.android.registration.form.model.RegistrationFormResult
import com.ixtefen.sdk.android.utils.LocaleUtils
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.ixtefen.sdk.android.webview.BaseWebDialog
import com.ixtefen.sdk.android.webview.WebViewLoadCallback
import com.ixtefen.sdk.android.webview.ui.WebViewErrorUI
import java.util.Locale

internal class RegistrationFormWebDialog(
    private val activity: Activity,
    private val region: String,
    private val locale: Locale,
    private val gameRequirement: GameRequirementResponse,
    private val userVerificationInfo: UserVerificationInfoResponse,
    private val callback: RegistrationFormCallback
) : BaseWebDialog(activity),
    WebViewLoadCallback {
    private var webViewOverlay: WebViewErrorUI? = null

    /**
     * Creates the bridge with the same requirement, verification info and callback this dialog
     * holds, so the page and the cancel path report to the same callback.
     */
    private val provider: JsInterfaceProvider = JsInterfaceProvider { webView ->
        listOf(
            RegistrationFormJsInterface(
                webView, gameRequirement, userVerificationInfo, callback
            )
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside touches close the dialog only when the requirement is
        // skippable.
        setCanceledOnTouchOutside(gameRequirement.isSkippable)
        setCancelable(gameRequirement.isSkippable)
        setOnCancelListener {
            onCancel()
        }
    }

    override fun setupWebView() {
        JsInterfaceRegistry.registerProvider(provider)
        super.setupWebView()
    }

    // Navigations from the form are opened in the external browser
    override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
        // Returning true stops the web view from loading the link itself.
        activity.openExternalBrowser(url)
        return true
    }

    override fun show() {
        super.show()
        val params = mapOf(
            "access_token" to (getActiveToken()?.accessToken ?: ""),
            "region" to region,
            "app_id" to MetaDataProvider.appId,
            "locale" to LocaleUtils.convertToString(locale)
        )
        webView.setLoadCallback(this)
        webView.setOnFrontEndLoadErrorCallback {
            showErrorUI()
        }
        webView.loadUrl("${gameRequirement.webUrl}?${params.toUrlParams()}")
    }

    override fun onReceiveError(
        webView: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String
    ) {
        showErrorUI()
    }

    private fun showErrorUI() {
        webView.post {
            // Both the load callback and the front-end error callback lead here, so a second error
            // while the overlay is up does nothing.
            if (webViewOverlay?.isShowing() == true) return@post

            // The overlay is created once and reused on later errors.
            webViewOverlay = webViewOverlay ?: WebViewErrorUI(activity, webView)
            webViewOverlay?.show()
        }
    }

    private fun onCancel() {
        val result = Result.Success(
            RegistrationFormResult(
                gameRequirement,
                userVerificationInfo,
                true
            )
        )
        callback.onResult(result)
    }

    override fun dismiss() {
        super.dismiss()
        JsInterfaceRegistry.unregisterProvider(provider)
    }
}
