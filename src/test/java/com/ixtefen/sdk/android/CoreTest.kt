/*
 * Robolectric tests of the SDK's core set-up. Each test starts the app through TestApp, which runs
 * the manifest's providers and a stub server, then checks what MSDK and its managers expose. The
 * checks cover activity lifecycle tracking, how MSDKConfigs choose a base URL for each
 * ApiHostType, the device id fetched from the server and cached, and platform facts read from the
 * package manager and the manifest. Every test gets its own StubServer in setUp and stops it in
 * tearDown, so the recorded requests start empty for each test.
 */
package com.ixtefen.sdk.android

import android.app.Activity
import android.os.Build
import androidx.lifecycle.Lifecycle
import org.robolectric.RuntimeEnvironment
import com.ixtefen.sdk.android.deviceId.DeviceIdManager
import com.ixtefen.sdk.android.http.ApiHostManager
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.lifecycle.ActivityLifecycleMonitor
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.stubs.server.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreTest {

    /**
     * A new server comes from TestApp.start for each test, and every host already points at it
     * through overrideHost. Tests read its recorded requests as "METHOD path" strings.
     */
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = TestApp.start()
    }

    /**
     * JUnit runs this after every test, even a failing one, so no stub server outlives its test.
     */
    @After
    fun tearDown() = server.stop()

    @Test
    fun startSetsTheSdkGoingFromTheManifest() {
        // TestApp.start ran the manifest's providers, so MSDK has picked up the Robolectric
        // application without the test calling any init.
        assertSame(RuntimeEnvironment.getApplication(), MSDK.application)
        // the lifecycle monitor tracks a plain activity from its creation
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(Lifecycle.State.RESUMED, ActivityLifecycleMonitor.getLifecycleOwner(controller.get()).lifecycle.currentState)
        controller.destroy()
        assertEquals(Lifecycle.State.DESTROYED, ActivityLifecycleMonitor.getLifecycleOwner(controller.get()).lifecycle.currentState)
        // API hosts: COMMON carries the app id prefix, MSHOP has none, PUSH has a test host: its
        // production host with "test" before it
        MSDK.setConfigs(MSDKConfigs.Builder().build())
        // The setConfigs above replaced the override that TestApp.start set, so these are the
        // built-in hosts. The PUSH host is read before the switch to TEST so the two can be
        // compared.
        val pushProduction = ApiHostManager.getBaseUrl(ApiHostType.PUSH)
        assertEquals("https://100067.connect.ixtefen.com", ApiHostManager.getBaseUrl(ApiHostType.COMMON))
        assertEquals("https://shop.ixtefen.com", ApiHostManager.getBaseUrl(ApiHostType.MSHOP))
        // OAUTH has no override of its own here and resolves to the same host as COMMON.
        assertEquals("https://100067.connect.ixtefen.com", ApiHostManager.getBaseUrl(ApiHostType.OAUTH))
        MSDK.setConfigs(MSDKConfigs.Builder().setEnvironment(MSDK.Environment.TEST).build())
        assertEquals(pushProduction.replace("https://", "https://test"), ApiHostManager.getBaseUrl(ApiHostType.PUSH))
    }

    @Test
    fun configsPointEveryHostAtTheOverride() {
        // OAUTH gets its own override while COMMON and MSHOP share overrideHost. The token inspect
        // interval is given as a negative number.
        val configs = MSDKConfigs.Builder().overrideHost("http://127.0.0.1:1")
            .overrideOAuthHost("http://localhost:2").overrideInspectTokenInterval(-5).build()
        MSDK.setConfigs(configs)
        // setConfigs keeps the very instance it was given.
        assertSame(configs, MSDK.getConfigs())
        assertEquals("http://127.0.0.1:1", ApiHostManager.getBaseUrl(ApiHostType.COMMON))
        assertEquals("http://127.0.0.1:1", ApiHostManager.getBaseUrl(ApiHostType.MSHOP))
        assertEquals("http://localhost:2", ApiHostManager.getBaseUrl(ApiHostType.OAUTH))
        // The -5 is not kept: the built configs report 3,600,000 ms, one hour.
        assertEquals(3_600_000L, configs.inspectTokenInterval)
        // newBuilder() carries the settings over: the OAuth override by value and
        // guestLoginConfigs as the same instance.
        val copy = configs.newBuilder().build()
        assertEquals(configs.overrideOAuthHost, copy.overrideOAuthHost)
        assertSame(configs.guestLoginConfigs, copy.guestLoginConfigs)
    }

    @Test
    fun deviceIdComesFromTheServerOnceAndIsCached() {
        val ids = mutableListOf<String>()
        // Asks for the id twice. The assertions below expect both callbacks to get the same value
        // from a single server call.
        repeat(2) { MSDK.getGOPDeviceID { ids += it.unwrap() } }
        // Pumps the main looper until both callbacks have run. takeIf returns null until then,
        // which keeps awaitMain waiting.
        TestApp.awaitMain { ids.takeIf { it.size == 2 } }
        assertTrue(ids[0].startsWith("d-"))
        assertEquals(ids[0], ids[1])
        // A single generate request means the second call did not reach the server.
        assertEquals(listOf("POST /device/api/v1/android/device-id:generate"), server.requests)
        // legacy id: positive and stable
        assertTrue(MSDK.getDeviceID() > 0)
        assertEquals(MSDK.getDeviceID(), MSDK.getDeviceID())
    }

    @Test
    fun deviceIdRefreshWaitsForItsTimeAndAFailedRequestGivesNoId() = runBlocking {
        DeviceIdManager.refreshDeviceId()
        // With no id yet, the first refresh sends nothing.
        assertTrue(server.requests.isEmpty())
        val id = DeviceIdManager.getDeviceId()
        DeviceIdManager.refreshDeviceId()
        // Only one request is recorded for getDeviceId together with the refresh that follows it.
        assertEquals(1, server.requests.size)
        // a wrong app key breaks the signature: the server refuses and no id is cached
        MSDK.setConfigs(MSDK.getConfigs().newBuilder().setAppKey("other").setEnvironment(MSDK.Environment.TEST).build())
        // A refused request gives an empty string rather than an exception.
        assertEquals("", DeviceIdManager.getDeviceId())
        // The earlier successful fetch did produce a non-empty id.
        assertNotEquals("", id)
    }

    @Test
    fun platformFactsComeFromThePackageManagerAndTheManifest() {
        // Nothing is installed in the Robolectric package manager yet.
        assertEquals(false, MSDK.isPlatformAppInstalled(PlatformType.TWITTER))
        // Registering a package with Twitter's package name is enough for isPlatformAppInstalled
        // to report true.
        shadowOf(MSDK.application.packageManager).installPackage(
            android.content.pm.PackageInfo().apply { packageName = "com.twitter.android" })
        assertEquals(true, MSDK.isPlatformAppInstalled(PlatformType.TWITTER))
        // Only the installed package counts, so GOOGLE stays false.
        assertEquals(false, MSDK.isPlatformAppInstalled(PlatformType.GOOGLE))
        // The channel source is read from the test app's manifest, where it is 2.
        assertEquals(2, MSDK.getChannelSource())
        // Checks that Robolectric runs this class at API 35 or later.
        assertTrue(Build.VERSION.SDK_INT >= 35)
    }
}
