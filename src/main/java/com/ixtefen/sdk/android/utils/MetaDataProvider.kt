package com.ixtefen.sdk.android.utils

import android.content.pm.PackageManager
import android.os.Bundle
import com.ixtefen.sdk.android.MSDK

/**
 * The SDK's settings that the game gives as <meta-data> of its <application>.
 */
object MetaDataProvider {

    private const val APP_ID = "com.ixtefen.sdk.AppId"
    private const val APP_KEY = "com.ixtefen.sdk.AppKey"
    private const val CHANNEL_SOURCE = "com.ixtefen.sdk.ChannelSource"
    private const val GOOGLE_CLIENT_ID = "com.ixtefen.sdk.GoogleClientId"
    private const val GOOGLE_PLAY_GAMES_APP_ID = "com.google.android.gms.games.APP_ID"
    private const val GOOGLE_PLAY_GAMES_CLIENT_ID = "com.ixtefen.sdk.GooglePlayGamesClientId"
    private const val TWITTER_KEY = "com.ixtefen.sdk.TwitterKey"
    private const val TWITTER_SECRET = "com.ixtefen.sdk.TwitterSecret"
    private const val PUSH_APP_KEY = "com.ixtefen.sdk.PushAppKey"

    private val metaData: Bundle by lazy {
        val application = MSDK.application
        application.packageManager
            .getApplicationInfo(application.packageName, PackageManager.GET_META_DATA)
            .metaData ?: Bundle()
    }

    /**
     * A value as text, whatever type aapt gave it ("100067" is stored as a number); "" when absent.
     */
    @Suppress("DEPRECATION")
    private fun read(key: String): String = metaData.get(key)?.toString().orEmpty()

    // Read both as a property and through its getter, so the property's JVM getter is renamed.
    val appId: String @JvmName("appId") get() = getAppId()

    fun getAppId(): String = read(APP_ID)

    val appIdInt: Int get() = appId.toIntOrNull() ?: 0

    /**
     * The key set in the configs (MSDKConfigs.Builder.setAppKey), else the manifest's.
     */
    fun getAppKey(): String = MSDK.getConfigs().appKey.ifEmpty { read(APP_KEY) }

    val channelSource: Int @JvmName("channelSource") get() = getChannelSource()

    fun getChannelSource(): Int = read(CHANNEL_SOURCE).toIntOrNull() ?: 0

    fun getGoogleClientId(): String = read(GOOGLE_CLIENT_ID)

    fun hasGooglePlayGameAppId(): Boolean = read(GOOGLE_PLAY_GAMES_APP_ID).isNotEmpty()

    fun getGooglePlayGamesClientId(): String = read(GOOGLE_PLAY_GAMES_CLIENT_ID)

    val twitterKey: String get() = read(TWITTER_KEY)

    val twitterSecret: String get() = read(TWITTER_SECRET)

    val pushAppKey: String get() = read(PUSH_APP_KEY)
}
