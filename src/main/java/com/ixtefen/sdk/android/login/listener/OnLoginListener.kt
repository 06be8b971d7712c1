package com.ixtefen.sdk.android.login.listener

import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import com.ixtefen.sdk.android.model.MSDKError

/**
 * Told where a login session stands after its token is checked.
 */
interface OnLoginListener {
    fun onSessionStatusChanged(status: LoginSessionStatus)

    fun onSessionStatusChanged(status: LoginSessionStatus, error: MSDKError)
}
