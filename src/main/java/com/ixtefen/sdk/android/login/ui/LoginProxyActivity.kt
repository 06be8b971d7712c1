/*
 * Starts a dedicated activity that carries LoginParams, lets LoginAuthManager run authorization
 * inside it, and turns the finished activity result back into a Result for the caller's Callback.
 * login registers a result handler through ActivityCompat for the intent, and onCreate starts or
 * restores authorization. onResult stores the token or error under the shared extra keys and
 * finishes with RESULT_OK or RESULT_CANCELED. Those keys are written in onResult and read in
 * login's handler, so both sides must use the same names.
 */
package com.ixtefen.sdk.android.login.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.activity.ActivityCompat
import com.ixtefen.sdk.android.exts.onBackPressed
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.LoginAuthManager
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.handler.LoginAuthOwner
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.utils.CookieManagerCompat

// Proxy activity that runs the login flow and reports its outcome as an activity result
class LoginProxyActivity : AppCompatActivity(), LoginAuthOwner {

    companion object {

        private const val EXTRA_LOGIN_PARAMS_KEY = "EXTRA_LOGIN_PARAMS_KEY"
        private const val RESULT_TOKEN_KEY = "RESULT_TOKEN_KEY"
        private const val RESULT_ERROR = "RESULT_ERROR"

        fun login(
            activity: Activity,
            loginParams: LoginParams,
            callback: Callback<AuthToken>
        ) {
            val intent = Intent(activity, LoginProxyActivity::class.java).apply {
                putExtra(EXTRA_LOGIN_PARAMS_KEY, loginParams)
            }
            ActivityCompat.registerForActivityResult(activity, intent) {
                // A RESULT_OK result with no readable AuthToken extra, because the data is missing
                // or has the wrong type, is reported as LoginError.INVALID_TOKEN rather than as
                // success.
                val result = if (it.resultCode == Activity.RESULT_OK) {
                    val token = it.data?.let {
                        // Android 13 and later use the typed getSerializableExtra overload. Older
                        // versions use the deprecated one with a safe cast, so a wrong type gives
                        // null instead of throwing.
                        if (BuildEnv.Version.isAndroid13orAbove()) {
                            it.getSerializableExtra(RESULT_TOKEN_KEY, AuthToken::class.java)
                        } else {
                            @Suppress("DEPRECATION")
                            it.getSerializableExtra(RESULT_TOKEN_KEY) as? AuthToken
                        }
                    }
                    if (token != null) {
                        Result.Success(token)
                    } else {
                        Result.Failure(LoginError.INVALID_TOKEN)
                    }
                } else {
                    val error = it.data?.let {
                        if (BuildEnv.Version.isAndroid13orAbove()) {
                            it.getSerializableExtra(RESULT_ERROR, MSDKError::class.java)
                        } else {
                            @Suppress("DEPRECATION")
                            it.getSerializableExtra(RESULT_ERROR) as? MSDKError
                        }
                    } ?: CommonError.USER_CANCELLED
                    Result.Failure(error)
                }
                callback.onResult(result)
            }
        }
    }

    private val authManager = LoginAuthManager(this)
    private val activityCompat = ActivityCompat(this)

    /**
     * Read from the launch intent on every access. It is null when the extra is absent or is not a
     * LoginParams.
     */
    override val loginParams: LoginParams?
        get() {
            return if (BuildEnv.Version.isAndroid13orAbove()) {
                intent.getParcelableExtra(EXTRA_LOGIN_PARAMS_KEY, LoginParams::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(EXTRA_LOGIN_PARAMS_KEY) as? LoginParams
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // add cookie manager lifecycle-awareness
        lifecycle.addObserver(CookieManagerCompat.LifecycleObserver())

        // Back press goes to activityCompat.cancel instead of the default finish.
        onBackPressed {
            activityCompat.cancel()
        }

        // get login params
        val loginParams = this.loginParams
        // restore or start auth
        if (savedInstanceState != null) {
            // After recreation, authorize is not called again. The manager gets the params through
            // onRestoreSavedInstanceState, so a second authorization is not started.
            authManager.onRestoreSavedInstanceState(loginParams)
        } else {
            // With null params, nothing is started here, and the activity finishes only through
            // back press or onResult.
            loginParams?.let { authManager.authorize(it) }
        }
    }

    /**
     * Invoked as the LoginAuthOwner once authorization ends. A Failure is finished as
     * RESULT_CANCELED with its error attached, which login's handler reads back as that error.
     */
    override fun onResult(result: Result<AuthToken>) {
        Logger.d("Auth complete")
        Intent().apply {
            when (result) {
                is Result.Success -> putExtra(RESULT_TOKEN_KEY, result.data)
                is Result.Failure -> putExtra(RESULT_ERROR, result.error)
            }
        }.let {
            activityCompat.finish(ActivityResult(if (result is Result.Failure) Activity.RESULT_CANCELED else Activity.RESULT_OK, it))
        }
    }
}
