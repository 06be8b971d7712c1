/*
 * Turns a token from an outside sign-in into the SDK's auth token. exchangeToken checks the token
 * and loginParams, then on the main thread shows a loading dialog. It runs the subclass's
 * requestExchangeToken on the IO dispatcher, converts the response with toAuthToken and reports
 * the outcome through callback. Subclasses supply platformType and the request; coroutines run in
 * the activity's lifecycle scope.
 */
package com.ixtefen.sdk.android.login.handler

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.lifecycle.getLifecycleScope
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.toAuthToken
import com.ixtefen.sdk.android.widget.LoadingDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class ThirdPartyAuthHandler(activity: Activity) :
  LoginAuthHandler(activity),
  LoginUnAuthHandler,
  CoroutineScope by activity.getLifecycleScope() {

  abstract val platformType: Int

  /**
   * exchangeToken calls this on MSDKDispatchers.IO, with grant true only for the NORMAL scenario.
   */
  abstract suspend fun requestExchangeToken(
    thirdPartyToken: ThirdPartyToken,
    grant: Boolean,
    scenario: LoginScenario,
  ): Result<AuthTokenResponse>

  protected val loadingDialog: LoadingDialog by lazy { LoadingDialog(activity) }

  fun exchangeToken(userToken: String?) {
    exchangeToken(StringToken(userToken))
  }

  fun exchangeToken(thirdPartyToken: ThirdPartyToken) {
    Logger.d("Starting Token Exchange for type $platformType")

    // A bad token fails at once with INVALID_TOKEN, before any dialog is shown or request is made.
    if (thirdPartyToken.isValid().not()) {
      callback?.onResult(Result.Failure(LoginError.INVALID_TOKEN.withCauseMessage(null)))
      return
    }

    // With no loginParams the call returns silently, and callback is never invoked.
    val loginParams = this.loginParams ?: return

    // Main.immediate does not re-dispatch when the caller is already on the main thread, so the
    // dialog can show straight away.
    launch(Dispatchers.Main.immediate) {
      val scenario = LoginScenario.from(loginParams)
      // Grant is requested only for a normal login
      val grant = scenario == LoginScenario.NORMAL
      loadingDialog.showSafely()

      val result = withContext(MSDKDispatchers.IO) {
        Logger.d("Type $platformType login exchange token")
        requestExchangeToken(thirdPartyToken, grant, scenario)
      }
      if (result is Result.Failure) {
        loadingDialog.dismiss()
        callback?.onResult(Result.Failure(result.error.withCauseMessage(null)))
        return@launch
      }
      // The cast holds because failures returned above, and the conversion can still fail.
      val authTokenResult = (result as Result.Success).data.toAuthToken(
        platformType,
        LoginError.ACCESS_TOKEN_EXCHANGE_FAILED,
      )
      if (authTokenResult is Result.Failure) {
        // The stored token is no longer usable for these errors
        when (authTokenResult.error) {
          // refreshToken finishes before the dialog closes, and the failure is still passed to
          // callback.
          LoginError.ACCESS_TOKEN_INVALID_GRANT,
          LoginError.INVALID_LOGIN_STATUS,
          LoginError.INVALID_TOKEN,
          -> withContext(MSDKDispatchers.IO) { refreshToken() }
          else -> {}
        }
      }
      loadingDialog.dismiss()
      callback?.onResult(authTokenResult)
    }
  }

  open class StringToken(userToken: String?) : ThirdPartyToken {
    /**
     * Null and empty both count as invalid, and null becomes an empty tokenString, so tokenString
     * is never null.
     */
    private val valid = !userToken.isNullOrEmpty()
    override val tokenString = userToken ?: ""
    override fun isValid(): Boolean = valid
  }

  interface ThirdPartyToken {
    fun isValid(): Boolean
    val tokenString: String
  }
}
