package com.ixtefen.sdk.android.registration.form

import android.app.Activity
import android.app.Dialog
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.getActiveToken
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.LocaleCountry
import com.ixtefen.sdk.android.registration.form.api.GameRequirementResponse
import com.ixtefen.sdk.android.registration.form.api.RegistrationFormApi
import com.ixtefen.sdk.android.registration.form.api.UserVerificationInfoResponse
import com.ixtefen.sdk.android.registration.form.model.RegistrationFormResult
import com.ixtefen.sdk.android.registration.form.model.UserVerificationInfo
import com.ixtefen.sdk.android.registration.form.ui.RegistrationFormWebDialog
import com.ixtefen.sdk.android.utils.LocaleUtils
import com.ixtefen.sdk.android.utils.NetworkUtils
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Manages the in-game registration form.
 *
 * 1. Use [openForm] to show the in-game registration web page.
 * 2. Use [closeForm] to close the in-game registration web page.
 */
class RegistrationFormManager(private val activity: Activity) :
    CoroutineScope by activity.getLifecycleScope() {

    private var dialog: Dialog? = null

    /**
     * Opens the in-game registration web page in a dialog
     *
     * @param region the current valid region of the game for which the in-game registration web page
     *               needs to be shown. This parameter supports the two-letter ISO 3166-1 alpha-2 country
     *               code format.
     * @param locale the locale code (e.g. en_US) used for the web page. This parameter
     *               defaults to [LocaleUtils.getLocale] if not provided.
     * @param forceDisplay when this flag is set to true, the in-game registration web page
     *                     will be shown even if the player has previously skipped it.
     * @param callback callback to provide you with the result of the operation, which is a [RegistrationFormResult].
     */
    @JvmOverloads
    fun openForm(
        region: String = "",
        locale: Locale = LocaleUtils.getLocale(),
        forceDisplay: Boolean = false,
        callback: RegistrationFormCallback
    ) {
        // Returns without calling the callback, so a caller gets no result while another form is
        // open.
        if (isDialogShowing.get()) {
            return
        }
        if (!NetworkUtils.isNetworkConnected()) {
            callback.onResult(Result.Failure(CommonError.NETWORK_EXCEPTION))
            return
        }

        // The token is read once here. The later network calls use this value even if the active
        // token changes.
        val activeToken = getActiveToken()?.accessToken
        if (activeToken.isNullOrEmpty()) {
            callback.onResult(Result.Failure(LoginError.INVALID_TOKEN))
            return
        }

        // Callbacks and dialog work run on the main thread. Only the API calls switch to the IO
        // dispatcher.
        launch(Dispatchers.Main.immediate) {
            val upperCaseRegion = LocaleCountry.getCountry(region).uppercase()
            val gameRequirementResult = fetchGameRequirement(upperCaseRegion)
            if (gameRequirementResult is Result.Failure) {
                callback.onResult(Result.Failure(gameRequirementResult.error))
                return@launch
            }
            // This cast cannot fail because the Failure case has already returned.
            val gameResponse = (gameRequirementResult as Result.Success).data

            val userInfoResult = fetchUserVerificationInfo(activeToken, upperCaseRegion)

            if (userInfoResult is Result.Failure) {
                callback.onResult(Result.Failure(userInfoResult.error))
                return@launch
            }

            val userInfoResponse = (userInfoResult as Result.Success).data
            val isSkipped = userInfoResponse.hasSkipped

            // Show the dialog if the user is not identified yet, and one of the following is met:
            // 1) display is forced.
            // 2) the user has not skipped it before.
            if (!userInfoResponse.hasIdentified && (forceDisplay || !isSkipped)) {
                // Checked again because another openForm may have shown a dialog while this
                // coroutine was suspended on network calls.
                if (isDialogShowing.get()) return@launch

                val webDialog = RegistrationFormWebDialog(
                    activity,
                    region,
                    locale,
                    gameResponse,
                    userInfoResponse,
                    callback
                )
                // Resets the shared flag however the dialog goes away, so a later openForm is not
                // blocked forever.
                webDialog.setOnDismissListener {
                    onDismiss()
                    callback.onDialogClosed()
                }
                webDialog.setOnShowListener { callback.onDialogShown() }
                dialog = webDialog.showSafely()
                // The flag is set only after showSafely returns. Nothing else can interleave here,
                // because this code runs on the main thread.
                isDialogShowing.set(true)
            } else {
                // False signals that no form was shown, because the user is already identified or
                // has skipped it without forceDisplay.
                callback.onResult(Result.Success(RegistrationFormResult(gameResponse, userInfoResponse, false)))
            }
        }
    }

    /**
     * Get user's verification info.
     *
     * @param region the current valid region of the game. This parameter supports the two-letter
     *               ISO 3166-1 alpha-2 country code format.
     * @param callback callback to provide you with the result of the operation, which is a [UserVerificationInfo].
     */
    @JvmOverloads
    fun getUserVerificationInfo(region: String = "", callback: Callback<UserVerificationInfo>) {
        val activeToken = getActiveToken()?.accessToken
        if (activeToken.isNullOrEmpty()) {
            callback.onResult(Result.Failure(LoginError.INVALID_TOKEN))
            return
        }

        val upperCaseRegion = LocaleCountry.getCountry(region).uppercase()
        launch(Dispatchers.Main.immediate) {
            val userInfoResult = fetchUserVerificationInfo(activeToken, upperCaseRegion)
            callback.onResult(
                when (userInfoResult) {
                    is Result.Success -> Result.Success(UserVerificationInfo(userInfoResult.data))
                    is Result.Failure -> Result.Failure(userInfoResult.error)
                }
            )
        }
    }

    private suspend fun fetchGameRequirement(region: String): Result<GameRequirementResponse> {
        val gameResponse = withContext(MSDKDispatchers.IO) { RegistrationFormApi.getGameRequirement(region) }

        if (gameResponse is Result.Failure) return gameResponse

        val gameRequirement = (gameResponse as Result.Success).data

        // A game that does not require the form is reported as an UNSUPPORTED_OPERATION failure,
        // not as a success.
        if (!gameRequirement.isRequired) {
            return Result.Failure(
                CommonError.UNSUPPORTED_OPERATION.withCauseMessage("registration form is not required")
            )
        }

        // An empty URL would leave the dialog with nothing to load, so it is reported as a
        // SERVER_ERROR.
        if (gameRequirement.webUrl.isEmpty()) {
            return Result.Failure(
                CommonError.SERVER_ERROR.withCauseMessage("web url is empty")
            )
        }

        return gameResponse
    }

    private suspend fun fetchUserVerificationInfo(
        token: String,
        region: String
    ): Result<UserVerificationInfoResponse> {
        return withContext(MSDKDispatchers.IO) {
            RegistrationFormApi.getUserVerificationInfo(region, token)
        }
    }

    private fun onDismiss() {
        isDialogShowing.set(false)
        dialog = null
    }

    /**
     * Closes the in-game registration web page.
     */
    fun closeForm() {
        launch(Dispatchers.Main.immediate) {
            dialog?.dismiss()
            // Also called directly so the state resets when no dialog exists. Running it a second
            // time from the dismiss listener is harmless.
            onDismiss()
        }
    }

    companion object {
        /**
         * Lives in the companion object, so the flag is shared by every manager instance in the
         * process. At most one form is shown at a time, even across activities.
         */
        private val isDialogShowing = AtomicBoolean(false)
    }
}
