/*
 * Maps a DataResponse's numeric code to an SDK error. Codes 1004 and 1005 both give
 * UNSUPPORTED_OPERATION, and an unlisted code such as 2000 falls to SERVER_ERROR.
 */
package com.ixtefen.sdk.android.login.model

import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.DataResponse
import com.ixtefen.sdk.android.model.MSDKError

internal fun DataResponse<*>.getError(): MSDKError? =
    when (code) {
        // Only code 0 yields null.
        0 -> null
        1001 -> CommonError.SERVER_ERROR
        1002 -> CommonError.INVALID_PARAMETERS
        1003 -> LoginError.INVALID_LOGIN_STATUS
        1004 -> CommonError.UNSUPPORTED_OPERATION
        1005 -> CommonError.UNSUPPORTED_OPERATION
        1006 -> CommonError.REQUEST_EXCEEDS_LIMIT
        -1000 -> CommonError.UNKNOWN_ERROR
        else -> CommonError.SERVER_ERROR
    }
