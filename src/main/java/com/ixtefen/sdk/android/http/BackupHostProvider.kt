package com.ixtefen.sdk.android.http

/**
 * Given a request URL, the host to retry it on, or null when it has none.
 */
fun interface BackupHostProvider {
    fun getBackupHost(url: String): String?
}

internal class BackupHostFinder(private val providers: MutableList<BackupHostProvider>) {

    /**
     * The first backup host any provider gives for the URL.
     */
    fun find(url: String): String? = providers.toList().firstNotNullOfOrNull { it.getBackupHost(url) }
}
