/*
 * Supplies device ids in two ways: a legacy numeric id derived once from hashes of the Android ID
 * and IMEI and cached in "SERVICE_PREF", and a server-issued id cached as JSON in prefix-named
 * encrypted preferences under a key chosen by environment. getDeviceId and refreshDeviceId share
 * one Mutex, so their read, network call and save sequences never interleave. getDeviceId fetches
 * only when the cache holds no id, while refreshDeviceId only renews an existing id once its
 * refresh time has passed. Network calls run on the IO dispatcher, and failures leave the cache
 * untouched.
 */
package com.ixtefen.sdk.android.deviceId

import android.content.SharedPreferences

import androidx.core.content.edit

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.deviceId.api.DeviceFingerprintData
import com.ixtefen.sdk.android.deviceId.api.DeviceIdApi
import com.ixtefen.sdk.android.deviceId.api.DeviceIdResponse
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.getCryptoSharedPreferences
import com.ixtefen.sdk.android.exts.getStorageNamePrefix
import com.ixtefen.sdk.android.exts.toJsonOrEmpty
import com.ixtefen.sdk.android.gson.GsonFactory

import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlin.math.abs

import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal object DeviceIdManager {

    fun getLegacyDeviceId(): Long {
        val context = MSDK.application

        // some old flow depends on AndroidID and IMEI as DeviceId
        val cache = context.getCryptoSharedPreferences("SERVICE_PREF")
        val key = "DEVICE_ID"
        val deviceId = cache.getLong(key, -1L)
        // Only a positive stored value counts as cached; the default -1 triggers a fresh
        // computation.
        return if (deviceId > 0) {
            deviceId
        } else {
            // Combines the two hashes like a two-element hashCode, 31 * hash(androidId) +
            // hash(imei), with Long overflow wrapping, then abs drops the sign before the value is
            // stored. An empty id contributes a random part, so the result is fixed only once it
            // has been saved.
            var idHash = hashId(DeviceFingerprint.getAndroidId(context))
            idHash = 31 * idHash + hashId(DeviceFingerprint.getImei(context))
            idHash = abs(idHash)
            cache.edit { putLong(key, idHash) }

            idHash
        }
    }

    /**
     * Provide deviceId fetched from the server and cached locally
     */

    private const val DEVICE_ID_KEY = "deviceId"
    private const val DEVICE_ID_SANDBOX_KEY = "deviceId.sandbox"

    private fun getDeviceIdSp(): SharedPreferences {
        val context = MSDK.application
        return context.getCryptoSharedPreferences(MSDK.getStorageNamePrefix() + ".SERVICE_PREF")
    }

    private fun getDeviceIdKey(): String {
        // Every environment other than PRODUCTION uses the sandbox key, so production and sandbox
        // ids are cached side by side in the same file and switching environment never reuses the
        // other one's id.
        return when (MSDK.getConfigs().environment) {
            MSDK.Environment.PRODUCTION -> DEVICE_ID_KEY
            else -> DEVICE_ID_SANDBOX_KEY
        }
    }

    private fun getCachedDeviceIdData(): DeviceIdResponse {
        val cacheSp = getDeviceIdSp()
        val deviceIdStr = cacheSp.getString(getDeviceIdKey(), "") ?: ""
        val gson = GsonFactory.gson
        // A missing entry and JSON that fails to parse both yield a default DeviceIdResponse, so
        // callers see the same state as a cache that was never filled.
        return if (deviceIdStr.isEmpty()) {
            DeviceIdResponse()
        } else {
            try {
                gson.fromJson(deviceIdStr, DeviceIdResponse::class.java)
            } catch (e: Exception) {
                DeviceIdResponse()
            }
        }
    }

    private fun saveDeviceIdData(response: DeviceIdResponse) {
        val cacheSp = getDeviceIdSp()
        val gson = GsonFactory.gson
        cacheSp.edit {
            putString(getDeviceIdKey(), gson.toJsonOrEmpty(response))
        }
    }

    /**
     * Guards both getDeviceId and refreshDeviceId, so two concurrent first calls do not each
     * request a new id: the second waits, then finds the id the first one saved.
     */
    private val deviceIdMutex = Mutex()

    /**
     * If no deviceId is in the cache, it will coroutines until finish fetching from the server
     */
    suspend fun getDeviceId(): String = deviceIdMutex.withLock {
        val data = getCachedDeviceIdData()
        if (data.deviceId.isEmpty()) { // not found in local cache
            val response = withContext(MSDKDispatchers.IO) {
                DeviceIdApi.generateDeviceId()
            }
            // On failure "" is returned and nothing is saved, so the next call asks the server
            // again.
            if (response is Result.Failure) {
                ""
            } else {
                response as Result.Success<DeviceIdResponse>
                saveDeviceIdData(response.data)
                response.data.deviceId
            }
        } else {
            data.deviceId
        }
    }

    /**
     * Only necessary when cache data exists.
     */
    suspend fun refreshDeviceId() {
        deviceIdMutex.withLock {
            val cachedData = getCachedDeviceIdData()
            val nextRefreshTime = cachedData.nextRefreshTimeInSeconds
            val timeNow = System.currentTimeMillis()
            // The comparison is done in seconds: with nextRefreshTime 1000 and a clock of 999_500
            // ms (999 s) the refresh is skipped, while at 1_000_000 ms (1000 s) it proceeds.
            if (nextRefreshTime > TimeUnit.MILLISECONDS.toSeconds(timeNow)) return

            val deviceId = cachedData.deviceId
            if (deviceId.isEmpty()) return // If local cache empty, skip refresh and fetch when getDeviceId called

            val response = withContext(MSDKDispatchers.IO) {
                DeviceIdApi.refreshDeviceId(deviceId)
            }
            if (response is Result.Failure) {
                // keep the cached data on failure
            } else {
                // A successful refresh overwrites the whole cached entry stored under the current
                // environment's key.
                response as Result.Success<DeviceIdResponse>
                saveDeviceIdData(response.data)
            }
        }
    }

    private fun hashId(id: String): Long {
        return if (id.isEmpty()) {
            UUID.randomUUID().hashCode().toLong() // random fallback, not stable across calls
        } else {
            hash(id)
        }
    }

    /**
     * Polynomial string hash with a fixed 64-bit seed. For example, hash("a") = 31 *
     * 1125899906842573 + 97 = 34902897112119860, and longer strings overflow and wrap silently.
     */
    private fun hash(string: String): Long {
        var h = 1125899906842573L
        val len = string.length
        for (i in 0 until len) {
            h = 31 * h + string[i].code.toLong()
        }
        return h
    }


    fun getFingerprints(): String {
        val data = DeviceFingerprintData()
        // Returns a new DeviceFingerprintData serialised as indented JSON by the pretty-printing
        // Gson.
        return GsonFactory.prettyGson.toJson(data)
    }

}
