/*
 * Tests push handling against a stub server whose state keeps the tokens registered with BeePost,
 * keyed by open id. BeePost is selected as the platform before each test. Tokens and messages are
 * fed straight into FCMService, and login saves a guest token that carries an open id. Results
 * reach the tests through the token observer and the topic callback, and shown notifications are
 * read from the shadow NotificationManager.
 */
package com.ixtefen.sdk.android.push

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.TestApp
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.storage.LoginSharedPref
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.push.model.PushConfig
import com.ixtefen.stubs.server.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private lateinit var server: StubServer
    private val notifications get() = shadowOf(MSDK.application.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        server = TestApp.start()
        // Selects BeePost, so new tokens are also sent there for registration.
        PushHandlerManager.storage.setPlatform(PushConfig.Platform.BEEPOST)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * The access token comes from the open id, so open-1 gives token-open-1.
     */
    private fun login(openId: String) =
        LoginSharedPref.build().saveToken(AuthToken("token-$openId", PlatformType.GUEST).apply { this.openId = openId })

    /**
     * Null until the stub server has registered at least one token.
     */
    private fun beePostTokens() = server.state["beepost.tokens"] as Map<*, *>?

    /**
     * A message as Firebase delivers it: its data, with the notification under "gcm.n." keys.
     */
    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage(Bundle().apply { data.forEach { (key, value) -> putString(key, value) } })

    @Test
    fun newTokenReachesTheObserverAndBeePostAndMessagesAreShown() {
        login("open-1")
        val tokens = mutableListOf<Result<String>>()
        PushHandlerManager.setTokenObserver { tokens += it }
        // The observer gets the token at once, but BeePost registration finishes later, so the
        // test waits until the stored last-registered token matches.
        FCMService().onNewToken("fcm-token-1")
        assertEquals("fcm-token-1", (tokens.single() as Result.Success).data)
        TestApp.awaitMain { PushHandlerManager.storage.getLastRegisteredToken().takeIf { it == "fcm-token-1" } }
        assertEquals("fcm-token-1", beePostTokens()!!["open-1"])

        // A message with gcm.n.e set to 1 and a title and body produces one shown notification
        // that carries them.
        FCMService().onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "Event", "gcm.n.body" to "Starts now"))
        notifications.allNotifications.single().extras.run {
            assertEquals("Event", getString(Notification.EXTRA_TITLE))
            assertEquals("Starts now", getString(Notification.EXTRA_TEXT))
        }
    }

    @Test
    fun firebaseUnreachableAndUninstallTrackingAndTopicsOnBeePost() {
        // Firebase's servers cannot be reached: the current token is an error; a new token still
        // reaches the observer, but nobody is logged in, so BeePost gets nothing
        val tokens = mutableListOf<Result<String>>()
        PushHandlerManager.setTokenObserver { tokens += it }
        // A larger wait limit is passed here, because the failed token fetch is the first result
        // awaited.
        assertEquals(CommonError.UNKNOWN_ERROR, (TestApp.awaitMain(30_000) { tokens.firstOrNull() } as Result.Failure).error)
        FCMService().onNewToken("fcm-token-2")
        assertEquals("fcm-token-2", (tokens[1] as Result.Success).data)

        var topic: Result<String>? = null
        PushHandlerManager.subscribeTopic("news") { topic = it }
        // Topic subscription is refused with UNSUPPORTED_OPERATION while BeePost is the platform.
        assertEquals(CommonError.UNSUPPORTED_OPERATION, (topic as Result.Failure).error)

        // A message marked for uninstall tracking shows nothing, even with notification fields
        // present.
        FCMService().onMessageReceived(message("af-uinstall-tracking" to "true", "gcm.n.e" to "1", "gcm.n.title" to "x"))
        assertTrue(notifications.allNotifications.isEmpty())
        assertNull(beePostTokens())
    }

    @Test
    fun beePostRefusesABadSignature() {
        // A second stub server whose push app key differs from the app key, which BeePost is
        // expected to refuse as a bad signature.
        val beePost = StubServer(server.appKey, pushAppKey = "not-the-app-key").start()
        // All SDK requests now go to the second server, which the test stops at the end.
        MSDK.setConfigs(MSDK.getConfigs().newBuilder().overrideHost(beePost.url).setDebugEnable(true).build())
        login("open-3")
        PushHandlerManager.registerTokenIfUsingBeePost("fcm-token-3")
        // the refusal is a failure: the token is not stored as registered
        TestApp.awaitMain { ShadowLog.getLogs().firstOrNull { it.msg.contains("BeePost did not register the push token") } }
        assertNotEquals("fcm-token-3", PushHandlerManager.storage.getLastRegisteredToken())
        // Exactly one registration request was sent, and the server stored no token.
        assertEquals(listOf("POST /api/device/register"), beePost.requests)
        assertNull(beePost.state["beepost.tokens"])
        beePost.stop()
    }
}
