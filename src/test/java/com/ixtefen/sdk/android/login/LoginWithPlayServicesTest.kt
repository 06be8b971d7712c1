/*
 * Runs the SDK's login flow under Robolectric against a stub server that is started before each
 * test and stopped after. The PlayServicesPresent shadow is applied to GoogleApiAvailability,
 * whose package is instrumented so the shadow can take effect. Each test starts a login from a
 * plain game activity, builds the proxy activity that the login launched, and collects every
 * callback result in one list. The Google test also answers the sign-in screen the proxy opens,
 * while the Play Games test only waits for the result.
 */
package com.ixtefen.sdk.android.login

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.ixtefen.example.PlayServicesPresent
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.TestApp
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.ui.LoginProxyActivity
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.stubs.server.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Logins on a device with Play services: Google Sign-In and Play Games.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesPresent::class], instrumentedPackages = ["com.google.android.gms.common.GoogleApiAvailability"])
class LoginWithPlayServicesTest {

    private lateinit var server: StubServer
    /**
     * A getter, so it always reads the application that Robolectric created for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Filled by the login callback, and the tests wait until its first entry arrives.
     */
    private val results = mutableListOf<Result<AuthToken>>()

    @Before
    fun setUp() {
        server = TestApp.start()
    }

    @After
    fun tearDown() = server.stop()

    private fun login(platformType: Int): Activity {
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Robolectric records the started proxy intent instead of running it, so the next line
        // builds the proxy from that intent, which runs its setup.
        LoginProxyActivity.login(game, LoginParams(platformType)) { results += it }
        return Robolectric.buildActivity(LoginProxyActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    @Test
    fun googleSignInsResultEndsInAGoogleToken() {
        val proxy = login(PlatformType.GOOGLE)
        // Google's sign-in screen answers with the signed-in account
        val signIn = TestApp.awaitMain { shadowOf(app).nextStartedActivity }
        // Builds a signed-in account with an ID token and a timestamp one hour ahead of now, in
        // seconds.
        val account = GoogleSignInAccount.zaa("g-1", "google-id-token", "user@example.com", null, null, null, null,
            System.currentTimeMillis() / 1000 + 3600, "g-1", emptySet<com.google.android.gms.common.api.Scope>())
        // The answer is paired with the sign-in intent, so the proxy receives it as the result of
        // that request.
        shadowOf(proxy).receiveResult(signIn, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        val token = TestApp.awaitMain { results.firstOrNull() }.unwrap()
        assertEquals(PlatformType.GOOGLE, token.tokenPlatformType)
        // The stub server logs each request as method and path, so this checks that the Google
        // account was sent for exchange.
        assertTrue(server.requests.contains("POST /oauth/token/google/exchange"))
    }

    @Test
    fun playGamesLoginReturnsAndSavesTheServersToken() {
        login(PlatformType.GOOGLE_PLAY_GAMES)
        val token = TestApp.awaitMain { results.firstOrNull() }.unwrap()
        assertEquals(PlatformType.GOOGLE_PLAY_GAMES, token.tokenPlatformType)
        assertTrue(server.requests.contains("POST /oauth/token/pgs/exchange"))
        // The returned token is also the active token, which shows that the Play Games login saved
        // it.
        assertEquals(token, getActiveToken())
    }
}
