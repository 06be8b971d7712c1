package com.ixtefen.sdk.android.login

import com.ixtefen.sdk.android.login.model.LoginParams

/**
 * What the inspect request asks the server about: a session's token, and whose it is.
 */
class InspectTokenRequest {
    var openId: String? = null
    var token: String = ""
    var sdkUid: String = ""
    var version: Int = 0
    lateinit var loginParams: LoginParams
}
