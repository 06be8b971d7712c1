package com.ixtefen.sdk.android.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.ixtefen.sdk.android.MSDK

object NetworkUtils {

    /**
     * True when the active network reaches the internet.
     */
    fun isNetworkConnected(): Boolean {
        val manager = MSDK.application.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
