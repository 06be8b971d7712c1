/*
 * Bridges the registration web form to the SDK: the page calls getRequirement to receive the game
 * requirement and the user's verification info through a JS callback, and calls onExit when it
 * closes so the outcome reaches the RegistrationFormCallback. The same constructor data feeds both
 * calls, and onExit closes the window before reporting either a failure or a success.
 */
package com.ixtefen.sdk.android.registration.form.jsInterface

import android.webkit.JavascriptInterface
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.jsInterface.JsCallback
import com.ixtefen.sdk.android.jsInterface.JsInterface
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.registration.form.RegistrationFormCallback
import com.ixtefen.sdk.android.registration.form.api.BaseGameRequirementResponse
import com.ixtefen.sdk.android.registration.form.api.UserVerificationInfoResponse
import com.ixtefen.sdk.android.registration.form.jsInterface.model.RegistrationRequirement
import com.ixtefen.sdk.android.registration.form.model.GameRequirement
import com.ixtefen.sdk.android.registration.form.model.RegistrationFormResult
import com.ixtefen.sdk.android.webview.InternalWebView

internal class RegistrationFormJsInterface(
    private val webView: InternalWebView,
    private val gameRequirement: BaseGameRequirementResponse,
    private val userVerificationInfo: UserVerificationInfoResponse,
    private val callback: RegistrationFormCallback
) : JsInterface {

    override val name = "msdkRegistrationForm"

    @JavascriptInterface
    fun getRequirement(messageId: String, callbackFunctionName: String) {
        // Both responses are wrapped in one object so the page receives them as a single payload.
        val data = RegistrationRequirement(
            gameRequirement = gameRequirement,
            userVerificationInfo = userVerificationInfo
        )

        JsCallback(webView, callbackFunctionName, messageId).onResult(data)
    }

    @JavascriptInterface
    fun onExit(hasSkipped: Boolean, hasIdentified: Boolean, errorMessage: String) {
        // Methods marked @JavascriptInterface run on a WebView background thread, so closing the
        // window and reporting the result are posted to the view's thread.
        webView.post {
            webView.closeWindow()

            // A non-empty message means the form reported an error
            if (errorMessage.isNotEmpty()) {
                val error = CommonError.JAVASCRIPT_ERROR.withCauseMessage(errorMessage)
                callback.onResult(Result.Failure(error))
            } else {
                // A success carries the skip and identify flags reported by the form, not those
                // from the original verification response, with wasFormDisplayed set to true.
                val gameRequirement = GameRequirement(this.gameRequirement)
                val result = RegistrationFormResult(
                    gameRequirement,
                    hasUserSkipped = hasSkipped,
                    hasUserIdentified = hasIdentified,
                    wasFormDisplayed = true
                )
                callback.onResult(Result.Success(result))
            }
        }
    }

}
