package com.ixtefen.sdk.android.googleplay.utils

import com.ixtefen.sdk.android.Result

/**
 * Whether Google Play services can be used. When [ignoreReflectedError] is true, being unable to
 * ask (the Play services library is missing) counts as available.
 */
interface GooglePlayServiceAvailability {
    fun getServiceState(ignoreReflectedError: Boolean = false): Result<String>
}
