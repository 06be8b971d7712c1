/*
 * Builds production API domains, prefixing the app id when enabled and non-empty, and offers a
 * backup domain only for the primary host.
 */
package com.ixtefen.sdk.android.model

import com.ixtefen.sdk.android.http.BackupHostProvider
import com.ixtefen.sdk.android.utils.MetaDataProvider

class ApiProductionHost(
    val host: String,
    val backupHost: String = "",
    val appIdPrefix: Boolean = true
) {
    private fun buildDomain(host: String) = if (appIdPrefix) with(MetaDataProvider.appId) {
        takeIf { isNotEmpty() }?.let { "$this.$host" } ?: host
    } else {
        host
    }

    fun domain() = buildDomain(host)

    /**
     * Null unless the given value contains the primary host and a backup host is configured.
     */
    fun backupHostProvider(): BackupHostProvider =
        BackupHostProvider { if (it.contains(host) && backupHost.isNotEmpty()) buildDomain(backupHost) else null }
}
