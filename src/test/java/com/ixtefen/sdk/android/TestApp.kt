package com.ixtefen.sdk.android

import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import androidx.startup.AppInitializer
import com.facebook.FacebookSdk
import com.facebook.internal.NativeProtocol
import com.google.firebase.FirebaseApp
import com.ixtefen.example.startProviders
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.ixtefen.stubs.server.StubServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.Closeable
import java.io.PrintStream

/**
 * Starts the app as Android does (the manifest's content providers, androidx.startup's among
 * them), with the server stand-in behind overrideHost.
 */
object TestApp {

    fun start(configs: MSDKConfigs.Builder = MSDKConfigs.Builder()): StubServer {
        // AppInitializer is a process-wide singleton that remembers what it started; each test
        // app starts anew.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // FirebaseApp too keeps its apps process-wide.
        FirebaseApp.clearInstancesForTest()
        startProviders()
        // FacebookSdk keeps the app it was first started with, whose package manager it asks
        // about Facebook's app; it is this test's app.
        FacebookSdk::class.java.getDeclaredField("applicationContext").apply { isAccessible = true }.set(null, RuntimeEnvironment.getApplication())
        // and the protocol versions Facebook's apps last said they speak: it asks this device's anew
        val executor = FacebookSdk.getExecutor()
        FacebookSdk.setExecutor { it.run() }
        NativeProtocol.updateAllAvailableProtocolVersionsAsync()
        FacebookSdk.setExecutor(executor)
        val server = StubServer(MetaDataProvider.getAppKey(), MetaDataProvider.pushAppKey).start()
        MSDK.setConfigs(configs.overrideHost(server.url).build())
        return server
    }

    /**
     * Runs the main looper until the condition holds (results that come back on Main).
     */
    fun <T : Any> awaitMain(timeoutMillis: Long = 10_000, value: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("nothing came within $timeoutMillis ms")
    }
}

/**
 * The messages the game gets through the Unity bridge, as (type, JSON), read off what the Unity
 * stand-in prints; close() stops listening.
 */
class GameMessages : Closeable {
    private val out = System.out
    val sent = mutableListOf<Pair<String, JsonObject>>()

    init {
        System.setOut(object : PrintStream(out, true) {
            override fun println(x: String?) {
                Regex("""UnitySendMessage\(MSDKCallback, (\w+), (.*)\)""").matchEntire(x.orEmpty())?.let {
                    synchronized(sent) { sent += it.groupValues[1] to JsonParser.parseString(it.groupValues[2]).asJsonObject }
                }
                super.println(x)
            }
        })
    }

    /**
     * The next message of this type, waited for on the main looper.
     */
    fun take(type: String, timeoutMillis: Long = 10_000): JsonObject = TestApp.awaitMain(timeoutMillis) {
        synchronized(sent) { sent.firstOrNull { it.first == type }?.also { sent.remove(it) }?.second }
    }

    override fun close() = System.setOut(out)
}
