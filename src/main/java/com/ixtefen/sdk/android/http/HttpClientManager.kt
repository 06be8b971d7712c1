/*
 * Builds one base OkHttpClient lazily, with a disk cache in the app cache directory and a
 * dispatcher on the SDK's default thread pool. Every other client is derived from it with
 * newBuilder, so all of them share that cache, dispatcher and connection pool. buildClient adds
 * timeouts and a fixed interceptor chain, while sharedClient copies the base as it is. Cookie
 * storages and logging filters live in shared collections that the interceptors read on each
 * request, so entries added after a client is built still take effect.
 */
package com.ixtefen.sdk.android.http

import android.content.Context
import android.telephony.TelephonyManager
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.deviceId.DeviceFingerprint
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.executor.MSDKThreadPools
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.utils.LocaleUtils
import kotlinx.coroutines.withContext
import okhttp3.Cache
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Responsible for managing the behaviour of all the OkHttpClient instances.
 */
object HttpClientManager {

    private val defaultClient: OkHttpClient by lazy {
        // The cache limit is 10 × 1024 × 1024 = 10,485,760 bytes.
        Cache(
            File(MSDK.application.cacheDir, "msdk_http_cache"),
            10L * 1024 * 1024
        ).let {
            OkHttpClient.Builder()
                .dispatcher(Dispatcher(MSDKThreadPools.getDefault()))
                .cache(it)
                .build()
        }
    }

    fun sharedClient(): OkHttpClient {
        // This copy gets none of the timeouts or interceptors from defaultConfigs, so OkHttp's
        // default timeouts apply.
        return defaultClient.newBuilder().build()
    }

    internal fun buildClient(vararg interceptors: Interceptor): OkHttpClient.Builder {
        return defaultClient.newBuilder().defaultConfigs(*interceptors)
    }

    private fun OkHttpClient.Builder.defaultConfigs(
        vararg interceptors: Interceptor
    ): OkHttpClient.Builder {
        return apply {
            readTimeout(60L, TimeUnit.SECONDS)
            connectTimeout(60L, TimeUnit.SECONDS)
            // Clearing first leaves exactly the chain below. The order is user agent, cookies,
            // backup host, 5xx reporting, security API signing, the caller's interceptors, then
            // logging last.
            interceptors().clear()
            networkInterceptors().clear()
            // The user agent string is computed once per built client, not once per request.
            addInterceptor(UserAgentInterceptor(getUserAgent()))
            addInterceptor(CookiesInterceptor(cookieStorages))
            addInterceptor(BackupHostInterceptor(backupHostFinder))
            addInterceptor(FailedRequestInterceptor())
            addInterceptor(SecurityApiRegistry.signatureInterceptor)
            // Caller interceptors run after signing and before logging, so the log shows the
            // request as they leave it.
            for (it in interceptors) {
                addInterceptor(it)
            }
            addInterceptor(LoggingInterceptor(filterLoggingApis))
        }
    }

    /**
     * CookiesInterceptor iterates this list on network threads while adds can still happen. A
     * CopyOnWriteArrayList gives each iteration a snapshot.
     */
    private val cookieStorages: MutableList<CookieStorage> = CopyOnWriteArrayList()
    fun addCookieStorage(storage: CookieStorage) {
        cookieStorages += storage
    }

    private val backupHostProviders: MutableList<BackupHostProvider> = CopyOnWriteArrayList()
    internal val backupHostFinder = BackupHostFinder(backupHostProviders)
    fun addBackupHostProvider(provider: BackupHostProvider) {
        backupHostProviders += provider
    }

    fun getUserAgent(extra: String = ""): String {
        // This is "unknown" only when the telephony service reports no phone radio. Otherwise it
        // is empty, including when the service is unavailable.
        val phoneTypeOfUnknown = (MSDK.application.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)
            ?.takeIf { it.phoneType == TelephonyManager.PHONE_TYPE_NONE }
            ?.let { "unknown" }
            .orEmpty()

        val locale = LocaleUtils.getLocale()
        // The format is name/version(device;Android release;language;country;extra). The country
        // is lowercased, so a locale of en-US yields "en;us", and an empty extra leaves a trailing
        // ";" before ")".
        return String.format(
                LocaleUtils.getLocale(),
                "%s/%s(%s;%s;%s;%s;%s)",
                "GarenaMSDK",
                MSDK.versionName,
                "${DeviceFingerprint.deviceName} $phoneTypeOfUnknown".trimStart(),
                "Android ${BuildEnv.Version.releaseName}".trimEnd(),
                locale.language,
                locale.country.lowercase(),
                extra,
            )
    }

    /**
     * Sends a HEAD request on the IO dispatcher through sharedClient. The result is true only for
     * a 2xx response, and network errors become a Failure through runCatchingError.
     */
    internal suspend fun checkHostConnectivity(host: String): Result<Boolean> = withContext(MSDKDispatchers.IO) {
        runCatchingError {
            sharedClient().newCall(Request.Builder().url(host).head().build()).execute().use { response ->
                response.isSuccessful
            }
        }
    }

    suspend fun autoSwitchHost(url: String): Result<String> = runCatchingError {
        // Returns the same url when the check answers true. A non-2xx answer or a failed check
        // both become a Failure carrying an IOException.
        when (val connectivity = checkHostConnectivity(url)) {
            is Result.Success -> if (connectivity.data == true) url else throw IOException("$url is unreachable")
            else -> throw IOException("$url is unreachable")
        }
    }

    /**
     * A plain set, matched by substring against each request URL in LoggingInterceptor.
     */
    private val filterLoggingApis = mutableSetOf<String>()

    /**
     * Filter the specific API from logging.
     */
    fun addFilterLoggingApi(vararg apis: String) {
        filterLoggingApis += apis
    }
}
