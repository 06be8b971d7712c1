package com.ixtefen.sdk.android.exts

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.ixtefen.sdk.android.log.Logger
import java.net.URLEncoder

/**
 * Opens the URL in the browser; nothing happens when there is none.
 */
fun Activity.openExternalBrowser(url: String, flags: Int = 0) {
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(flags))
    } catch (e: ActivityNotFoundException) {
        Logger.w("no browser for $url")
    }
}

/**
 * The entries as a URL query ("a=1&b=2"), names and values URL-encoded.
 */
fun Map<String, String>.toUrlParams(): String = entries.joinToString("&") { (name, value) ->
    "${URLEncoder.encode(name, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
}
