/*
 * Signs the user out of third-party login platforms. It clears all cookies, then picks either the
 * single un-authorization handler for the given platform or every registered handler, runs each
 * one, and returns true only when all of them succeed.
 */
package com.ixtefen.sdk.android.login

import android.app.Activity
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.handler.LoginHandlersFactory
import com.ixtefen.sdk.android.utils.CookieManagerCompat

class ThirdPartyUnAuthManager(private val activity: Activity) {

    suspend fun unAuthorize(platformType: Int = 0): Boolean {
        CookieManagerCompat.removeAllCookies()
        // fall back to all handlers when no platform is given or it has no handler
        val handlers = runCatching {
            platformType.takeIf { it != 0 }?.let { type ->
                LoginHandlersFactory.getUnAuthHandler(activity, type)?.let { listOf(it) }
            } ?: LoginHandlersFactory.getUnAuthHandlers(activity)
        }.getOrNull() ?: return false

        val result = try {
            // map runs every handler before all checks the results, so a handler returning false
            // does not stop the rest. An exception stops the remaining handlers and gives false,
            // and an empty handler list gives true.
            val registeredHandlerResults = handlers.map { it.unAuthorize() }
            registeredHandlerResults.all { it }
        } catch (e: Exception) {
            Logger.e(e)
            false
        }
        Logger.i("unAuthorize result: $result")
        return result
    }
}
