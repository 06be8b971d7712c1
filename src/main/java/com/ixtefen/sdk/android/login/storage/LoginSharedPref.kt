/*
 * Reads and writes a single JSON-serialized AuthToken through a Storage delegated to
 * SharedPrefStorage, with the backing file chosen by login scenario. Callers get an instance from
 * build, which picks a file per scenario, or a default file when the params carry no scenario.
 * getToken and saveToken then use the same key in whichever file was picked. Every file name and
 * the key are getters, so they are recomputed from MSDK's storage-name prefix on each access.
 */
package com.ixtefen.sdk.android.login.storage

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.getStorageNamePrefix
import com.ixtefen.sdk.android.exts.toJsonOrEmpty
import com.ixtefen.sdk.android.gson.GsonFactory
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginScenarioCarrier
import com.ixtefen.sdk.android.storage.SharedPrefStorage
import com.ixtefen.sdk.android.storage.Storage

class LoginSharedPref private constructor(
    sharedPrefFileName: String
) : Storage by SharedPrefStorage(sharedPrefFileName) {

    /**
     * Returns null when the key is absent, the stored string is empty, or the JSON fails to parse.
     * A parsed token is passed through updateFromV4Cache before it is returned.
     */
    fun getToken(): AuthToken? {
        val gson = GsonFactory.getGson()

        return read(tokenKey)
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                // Any parse exception is swallowed, so a corrupt entry reads as no token and does
                // not throw to the caller.
                try {
                    gson.fromJson(it, AuthToken::class.java)
                } catch (e: Exception) {
                    null
                }
            }
            ?.updateFromV4Cache()
    }

    /**
     * A null token deletes the entry instead of writing one, so a later getToken on the same file
     * returns null.
     */
    fun saveToken(token: AuthToken?) {
        if (token == null) {
            delete(tokenKey)
            return
        }
        val gson = GsonFactory.getGson()
        // The key is the same in every file, so each file holds at most one token and a new save
        // replaces the previous one.
        write(tokenKey, gson.toJsonOrEmpty(token))
    }

    companion object {

        private val defaultFileName: String get() = "${MSDK.getStorageNamePrefix()}.token_cache"

        private val bindCacheFileName: String get() = "${MSDK.getStorageNamePrefix()}.bind_token"

        private val platformBindCacheFileName: String get() = "${MSDK.getStorageNamePrefix()}.app_platform_bind_token"

        private val accountSwapCacheFileName: String get() = "${MSDK.getStorageNamePrefix()}.account_swap_token"

        private val tokenKey: String get() = "${MSDK.getStorageNamePrefix()}.token"

        /**
         * The when covers every LoginScenario. NORMAL and GUEST_SWAP share the bind file, so a
         * token saved under one is read back under the other.
         */
        fun build(loginScenario: LoginScenario): LoginSharedPref {
            return when (loginScenario) {
                LoginScenario.NORMAL, LoginScenario.GUEST_SWAP -> LoginSharedPref(bindCacheFileName)
                LoginScenario.APP_PLATFORM_BIND -> LoginSharedPref(platformBindCacheFileName)
                LoginScenario.ACCOUNT_SWAP -> LoginSharedPref(accountSwapCacheFileName)
            }
        }

        /**
         * Only params that implement LoginScenarioCarrier select a scenario file. Null or any
         * other params, including a bare build(), use the default token cache file.
         */
        fun build(loginParams: LoginParams? = null): LoginSharedPref {
            return if (loginParams is LoginScenarioCarrier) {
                build(loginParams.loginScenario)
            } else {
                LoginSharedPref(defaultFileName)
            }
        }
    }
}
