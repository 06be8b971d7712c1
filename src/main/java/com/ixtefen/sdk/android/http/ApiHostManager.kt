package com.ixtefen.sdk.android.http

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.model.ApiHost
import com.ixtefen.sdk.android.model.ApiProductionHost
import java.util.concurrent.ConcurrentHashMap

object ApiHostManager {

    private val hosts = ConcurrentHashMap<ApiHostType, ApiHost>()
    private val productionHosts = ConcurrentHashMap<ApiHostType, ApiProductionHost>()

    /**
     * The production host's backup becomes a backup host of every client.
     */
    fun addHost(type: ApiHostType, host: ApiHost) {
        hosts[type] = host
        HttpClientManager.addBackupHostProvider(host.productionHost.backupHostProvider())
    }

    /**
     * A type with only a production host uses it in every environment.
     */
    fun addProductionHost(type: ApiHostType, host: ApiProductionHost) {
        productionHosts[type] = host
        HttpClientManager.addBackupHostProvider(host.backupHostProvider())
    }

    /**
     * Base URL of a type of API. overrideHost points every type at one server (OAUTH at
     * overrideOAuthHost when that is set); otherwise the environment picks the host. A type with
     * no host of its own, such as OAUTH, is served by COMMON.
     */
    fun getBaseUrl(type: ApiHostType): String {
        val configs = MSDK.getConfigs()
        val override = if (type == ApiHostType.OAUTH) {
            configs.overrideOAuthHost.ifEmpty { configs.overrideHost }
        } else {
            configs.overrideHost
        }
        if (override.isNotEmpty()) return toUrl(override)

        val host = hosts[type]
        val domain = when {
            host != null && configs.environment != MSDK.Environment.PRODUCTION -> host.testHost
            host != null -> host.productionHost.domain()
            else -> productionHosts[type]?.domain()
                ?: hosts[ApiHostType.COMMON]?.let {
                    if (configs.environment != MSDK.Environment.PRODUCTION) it.testHost else it.productionHost.domain()
                }
                ?: throw IllegalStateException("no host for $type")
        }
        return toUrl(domain)
    }

    private fun toUrl(host: String) = if (host.contains("://")) host else "https://$host"
}
