/*
 * Wraps the WebView cookie store so each call quietly does nothing when the store cannot be
 * obtained, since the getter fetches the instance again on every access. The nested observer
 * flushes cookies to storage whenever its lifecycle owner resumes.
 */
package com.ixtefen.sdk.android.utils

import android.webkit.CookieManager
import android.webkit.WebView

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

object CookieManagerCompat : DefaultLifecycleObserver {

  // Null when the WebView cookie store cannot be obtained
  private val cookieManager
    get() = try {
      CookieManager.getInstance()
    } catch (e: Exception) {
      // Any exception from getInstance is swallowed here, which is why every caller below uses a
      // safe call.
      null
    }

  // Clear the host application's cookie jar
  fun removeAllCookies() {
    cookieManager?.removeAllCookies(null)
  }

  fun acceptCookie(accept: Boolean) {
    cookieManager?.setAcceptCookie(accept)
  }

  fun acceptThirdPartyCookies(webView: WebView, accept: Boolean) {
    cookieManager?.setAcceptThirdPartyCookies(webView, accept)
  }

  fun sync() {
    cookieManager?.flush()
  }

  class LifecycleObserver : DefaultLifecycleObserver {

    override fun onResume(owner: LifecycleOwner) {
      sync()
    }
  }
}
