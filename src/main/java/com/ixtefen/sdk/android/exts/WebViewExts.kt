package com.ixtefen.sdk.android.exts

import android.webkit.WebView
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.http.HttpClientManager
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

fun WebView.setZoomByGesture(enable: Boolean) {
    settings.setSupportZoom(enable)
    settings.builtInZoomControls = enable
    settings.displayZoomControls = false
}

/**
 * Loads the URL when its host answers; otherwise the same URL on its backup host, when that one
 * answers. The result is the URL loaded, or the failure when neither answers.
 */
suspend fun WebView.loadUrlWithAutoSwitch(url: String): Result<String> {
    var result = HttpClientManager.autoSwitchHost(url)
    if (result is Result.Failure) {
        val httpUrl = url.toHttpUrlOrNull()
        val backupHost = HttpClientManager.backupHostFinder.find(url)
        if (httpUrl != null && backupHost != null) {
            result = HttpClientManager.autoSwitchHost(httpUrl.newBuilder().host(backupHost).build().toString())
        }
    }
    if (result is Result.Success) {
        loadUrl(result.data)
    }
    return result
}
