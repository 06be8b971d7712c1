/*
 * Drives each platform's login end to end. login() starts LoginProxyActivity from a game activity,
 * and each test plays the part of the outside screen (a browser, Facebook's activity, Apple's web
 * view) by feeding its redirect or activity result back to the proxy. Results arrive on the main
 * looper and are collected into a list that TestApp.awaitMain polls. Further tests cover the lazy
 * start of a login component, when LoginTokenVerifier inspects and refreshes, un-authorizing and
 * cookie clearing, how server refusals map to LoginError, and how LoginSharedPref files its
 * tokens.
 */
package com.ixtefen.sdk.android.login

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.startup.AppInitializer
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookSdk
import com.facebook.login.LoginClient
import com.facebook.login.LoginFragment
import com.ixtefen.example.browse
import com.ixtefen.example.installBrowser
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.TestApp
import com.ixtefen.sdk.android.component.PlatformComponentManager
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.listener.OnLoginListener
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.LoginBindParams
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSession
import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import com.ixtefen.sdk.android.login.model.toAuthToken
import com.ixtefen.sdk.android.login.storage.LoginSharedPref
import com.ixtefen.sdk.android.login.twitter.TwitterLoginComponent
import com.ixtefen.sdk.android.login.ui.LoginProxyActivity
import com.ixtefen.sdk.android.login.web.LoginWebAuthHandler
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.stubs.server.StubServer
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.core.internal.TwitterApi
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Logins through LoginProxyActivity (the device has no Play services here), the token check and
 * sign-out, against the server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    private lateinit var server: StubServer
    /**
     * A getter, so each use reads the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The caller activity that every login starts from.
     */
    private lateinit var game: Activity

    @Before
    fun setUp() {
        server = TestApp.start()
        // Sets Twitter Kit's host property to the stub's URL.
        System.setProperty(TwitterApi.HOST_PROPERTY, server.url)
        // Lets ACTION_VIEW intents for the login pages resolve to a browser.
        installBrowser()
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun twitterLoginReturnsAndSavesTheServersToken() {
        // The returned proxy controller lets the test deliver the browser's redirect as a new
        // intent.
        val (proxy, results) = login(LoginParams(PlatformType.TWITTER))
        // Twitter's authorize page in the browser; its redirect comes back to the login screen
        val page = TestApp.awaitMain { shadowOf(app).nextStartedActivity }
        // browse(...) gives the page's redirect URL, which goes back to the proxy as an
        // ACTION_VIEW intent.
        proxy.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(browse(page.dataString!!))))
        val token = TestApp.awaitMain { results.firstOrNull() }.unwrap()
        assertEquals(PlatformType.TWITTER, token.tokenPlatformType)
        // The platform's answer is exchanged for the server's own token.
        assertTrue(server.requests.contains("POST /oauth/token/twitter/exchange"))
        // The token is saved as the active one and can be read both directly and through the
        // suspend obtainActiveToken.
        assertEquals(token, getActiveToken())
        assertEquals(token, runBlocking { obtainActiveToken() }.unwrap())
    }

    @Test
    fun facebookLoginEndsWithTheTokenOfFacebooksCallbackAndCancelGivesUserCancelled() {
        // Facebook's screen answers through the login's activity result
        fun answer(resultCode: Int, token: String?): Result<AuthToken> {
            // Each call starts a fresh login, so each answer gets its own proxy and its own
            // results list.
            val (proxy, results) = login(LoginParams(PlatformType.FACEBOOK))
            val screen = TestApp.awaitMain { shadowOf(app).nextStartedActivity }
            // Facebook's login request travels in the started intent, and the fake token must
            // carry the permissions it asked for.
            val request = screen.getBundleExtra(LoginFragment.REQUEST_KEY)!!.getParcelable<LoginClient.Request>(LoginFragment.EXTRA_REQUEST)!!
            val data = token?.let {
                // A token for the configured Facebook app id, with the remaining fields left null.
                val accessToken = AccessToken(it, FacebookSdk.getApplicationId(), "fb-user", request.permissions, null, null,
                    AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)
                // Wrapped as a Facebook token result for the same request.
                Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, accessToken))
            }
            // Delivers the result to the proxy as if Facebook's screen had finished.
            shadowOf(proxy.get()).receiveResult(screen, resultCode, data)
            return TestApp.awaitMain { results.firstOrNull() }
        }
        // A cancel with no data maps to USER_CANCELLED.
        assertEquals(CommonError.USER_CANCELLED, answer(Activity.RESULT_CANCELED, null).getErrorInfo())
        val token = answer(Activity.RESULT_OK, "fb-token").unwrap()
        assertEquals(PlatformType.FACEBOOK, token.tokenPlatformType)
        assertEquals(token, getActiveToken())
    }

    @Test
    fun googleFallsBackToTheWebLoginWhosePageRedirectGivesAToken() {
        val (proxy, results) = login(LoginParams(PlatformType.GOOGLE))
        // With no Play services, Google login opens the SDK's web login page in the browser.
        val page = TestApp.awaitMain { shadowOf(app).nextStartedActivity }
        // The page must be the SDK's web auth URL and carry platform=8.
        assertTrue(page.dataString!!.startsWith(LoginConstants.WEB_AUTH_URL) && "platform=8" in page.dataString!!)
        proxy.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(browse(page.dataString!!))))
        // The token's platform is GOOGLE even though it came through the web login.
        val token = TestApp.awaitMain { results.firstOrNull() }.unwrap()
        assertEquals(PlatformType.GOOGLE, token.tokenPlatformType)
    }

    @Test
    fun appleLoginEndsWithTheRedirectItsPageMakesAndARefusedCodeGivesItsError() {
        // the page of Apple's login screen redirects; the web view's client is handed that URL
        fun answer(redirect: (String) -> String): Result<AuthToken> {
            val (proxy, results) = login(LoginParams(PlatformType.APPLE))
            // The proxy starts Apple's login screen. Its class is taken from the intent and built
            // by hand, because Robolectric only records started activities.
            val screenIntent = TestApp.awaitMain { shadowOf(app).nextStartedActivity }
            val screen = Robolectric.buildActivity(Class.forName(screenIntent.component!!.className) as Class<Activity>, screenIntent).setup()
            val webView = screen.get().findViewById<WebView>(com.ixtefen.sdk.android.R.id.webview)
            // Waits until the screen has loaded its page into the web view.
            val page = TestApp.awaitMain { shadowOf(webView).lastLoadedUrl }
            @Suppress("DEPRECATION")
            shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, redirect(page))
            // The screen finishes itself once it has handled the redirect.
            TestApp.awaitMain { screen.get().isFinishing.takeIf { it } }
            // Its result code and intent are passed back to the proxy as the activity result.
            shadowOf(proxy.get()).receiveResult(screenIntent, shadowOf(screen.get()).resultCode, shadowOf(screen.get()).resultIntent)
            return TestApp.awaitMain { results.firstOrNull() }
        }
        // Following the page's real redirect gives an Apple token.
        assertEquals(PlatformType.APPLE, answer { browse(it)!! }.unwrap().tokenPlatformType)
        // A redirect carrying a code the stub never issued.
        val refused = answer { "${LoginConstants.REDIRECT_URL}?code=never-issued" }
        // The stub refuses the code, and the refusal maps to ACCESS_TOKEN_INVALID_GRANT.
        assertEquals(LoginError.ACCESS_TOKEN_INVALID_GRANT, refused.getErrorInfo())
    }

    @Test
    fun aLazilyListedComponentIsDiscoveredAndStartedOnFirstUse() {
        // The component was not started when the app started, because it is listed lazily.
        assertFalse(AppInitializer.getInstance(app).isEagerlyInitialized(TwitterLoginComponent::class.java))
        // Asking for Twitter's login components discovers and starts it. single() expects exactly
        // one.
        val component = PlatformComponentManager.getComponents(PlatformType.TWITTER, LoginComponent::class).single()
        assertTrue(component is TwitterLoginComponent)
        // its start set Twitter Kit up
        assertEquals("example-twitter-key", TwitterCore.getInstance().authConfig.consumerKey)
    }

    @Test
    fun verifyTokenInspectsOnlyOutsideTheIntervalAndRefreshesNearExpiry() {
        // Every status reported, paired with its error when there is one.
        val statuses = mutableListOf<Pair<LoginSessionStatus, MSDKError?>>()
        val listener = object : OnLoginListener {
            override fun onSessionStatusChanged(status: LoginSessionStatus) { statuses += status to null }
            override fun onSessionStatusChanged(status: LoginSessionStatus, error: MSDKError) { statuses += status to error }
        }
        val invalidated = mutableListOf<LoginSession>()
        // The lambda records every session the verifier reports as invalidated.
        val verifier = LoginTokenVerifier(game) { invalidated += it }
        val params = LoginParams(PlatformType.GUEST)
        // Clears old statuses so that the first status after this call is the one read.
        fun check(session: LoginSession): Pair<LoginSessionStatus, MSDKError?> {
            statuses.clear()
            verifier.verifyToken(session, params, listener)
            return TestApp.awaitMain { statuses.firstOrNull() }
        }
        // a guest token the server issued, through the web login's code
        val issued = runBlocking {
            LoginWebAuthHandler.handleRedirectUri(browse("${LoginConstants.WEB_AUTH_URL}platform=4&redirect_uri=x:/")!!, PlatformType.GUEST)
        }.unwrap()
        val session = LoginSession(issued)

        // inspected just now (a token the server has just issued): no request
        val requests = server.requests.size
        assertEquals(session.status, check(session).first)
        // An unchanged request count means no inspection went out.
        assertEquals(requests, server.requests.size)

        // outside the interval: inspected
        issued.lastInspectTimeInSeconds = 0
        // A last inspect time of zero puts the token outside the interval, and the result carries
        // the inspect-succeeded flag.
        assertTrue(check(session).first.flags and LoginSessionStatus.FLAG_INSPECT_TOKEN_SUCCEEDED != 0)
        assertEquals("POST /oauth/token/inspect", server.requests.last())
        // The inspected token is saved in the params' file with the same access token.
        assertEquals(issued.accessToken, LoginSharedPref.build(params).getToken()!!.accessToken)

        // within the refresh interval of its expiry: refreshed, and the new token saved
        session.token!!.expiryTimeInSeconds = System.currentTimeMillis() / 1000 + 60
        session.token!!.lastInspectTimeInSeconds = 0
        // Refreshed: the status is TOKEN_AVAILABLE, and the session holds a new access token that
        // is also saved.
        assertEquals(LoginSessionStatus.TOKEN_AVAILABLE.state, check(session).first.state)
        assertEquals("POST /oauth/token/refresh", server.requests.last())
        assertNotEquals(issued.accessToken, session.token!!.accessToken)
        assertEquals(session.token, LoginSharedPref.build(params).getToken())

        // a token the server never issued: refused (error_token), its refresh refused too, closed
        val unknown = LoginSession(AuthToken("at-never-issued", PlatformType.GUEST).apply {
            // Expiry is far in the future, so only inspection can turn this token down.
            expiryTimeInSeconds = Long.MAX_VALUE / 2
            lastInspectTimeInSeconds = 0
        })
        // The closing error is ACCESS_TOKEN_INVALID_GRANT, not the INVALID_TOKEN that error_token
        // alone maps to.
        assertEquals(LoginSessionStatus.CLOSED_WITH_ERROR.state to LoginError.ACCESS_TOKEN_INVALID_GRANT,
            check(unknown).let { it.first.state to it.second })
        // Only the unknown session is reported as invalidated.
        assertEquals(listOf(unknown), invalidated)
    }

    @Test
    fun unAuthorizeOnePlatformAndAllReturnsTrueAndClearsCookies() {
        val cookies = CookieManager.getInstance()
        val manager = ThirdPartyUnAuthManager(game)
        // toList() forces the Twitter component to be discovered and started, so Twitter Kit is
        // set up before a session is put into it.
        PlatformComponentManager.getComponents(PlatformType.TWITTER, LoginComponent::class).toList()
        // An active Twitter session for un-authorizing to clear.
        TwitterCore.getInstance().sessionManager.activeSession = com.twitter.sdk.android.core.TwitterSession(
            com.twitter.sdk.android.core.TwitterAuthToken("t", "s"), 1, "u")
        cookies.setCookie("https://example.com", "a=1")
        // Un-authorizes one platform by its number. The asserts expect its session and the web
        // view cookies to be gone.
        assertTrue(runBlocking { manager.unAuthorize(11) })
        assertNull(TwitterCore.getInstance().sessionManager.activeSession)
        assertNull(cookies.getCookie("https://example.com"))
        cookies.setCookie("https://example.com", "a=1")
        // With no argument every platform is un-authorized, and the cookies are cleared again.
        assertTrue(runBlocking { manager.unAuthorize() })
        assertNull(cookies.getCookie("https://example.com"))
    }

    @Test
    fun serverRefusalsMapToLoginErrors() {
        // Builds a failed token response and returns the error it maps to, with
        // ACCESS_TOKEN_EXCHANGE_FAILED as the fallback.
        fun refused(reason: String) = AuthTokenResponse(error = reason).toAuthToken(PlatformType.FACEBOOK, LoginError.ACCESS_TOKEN_EXCHANGE_FAILED).getErrorInfo()
        assertEquals(LoginError.ACCESS_TOKEN_INVALID_GRANT, refused("invalid_grant"))
        assertEquals(LoginError.INVALID_TOKEN, refused("error_token"))
        assertEquals(LoginError.INVALID_LOGIN_STATUS, refused("error_token_session"))
        assertEquals(LoginError.USER_BANNED, refused("error_user_banned"))
        // An unknown reason gets the fallback error that was passed in.
        assertEquals(LoginError.ACCESS_TOKEN_EXCHANGE_FAILED, refused("something else"))
        // A successful response has every field copied, while loginPlatform comes from the
        // platform passed to toAuthToken.
        val token = AuthTokenResponse(accessToken = "at", platform = PlatformType.GOOGLE, openId = "o", refreshToken = "r", primaryPlatform = PlatformType.FACEBOOK)
            .toAuthToken(PlatformType.GOOGLE_PLAY_GAMES, LoginError.ACCESS_TOKEN_EXCHANGE_FAILED).unwrap()
        assertEquals(listOf("at", PlatformType.GOOGLE, "o", "r", PlatformType.FACEBOOK, PlatformType.GOOGLE_PLAY_GAMES),
            listOf(token.accessToken, token.tokenPlatformType, token.openId, token.refreshToken, token.primaryPlatform, token.loginPlatform))
        // the web login's redirect: a refusal by the user's account
        val banned = runBlocking { LoginWebAuthHandler.handleRedirectUri("x://auth?error=access_denied", PlatformType.APPLE) }
        // access_denied in the web redirect maps to USER_BANNED.
        assertEquals(LoginError.USER_BANNED, banned.getErrorInfo())
    }

    @Test
    fun loginSharedPrefKeepsOneFilePerScenarioAndReadsOldOrBrokenTokens() {
        // One pref for each scenario, all of them for Facebook.
        val files = LoginScenario.entries.associateWith { LoginSharedPref.build(LoginBindParams(PlatformType.FACEBOOK, it)) }
        // Without a scenario this is the default file, the same one LoginSharedPref.build() reads.
        val default = LoginSharedPref.build(LoginParams(PlatformType.FACEBOOK))
        // Saved in entry order, so where a file is shared, the scenario saved later wins.
        files.forEach { (scenario, pref) -> pref.saveToken(AuthToken("t-$scenario", PlatformType.FACEBOOK)) }
        default.saveToken(AuthToken("t-default", PlatformType.FACEBOOK))
        // NORMAL and GUEST_SWAP share one file; params without a scenario have their own
        assertEquals("t-GUEST_SWAP", files.getValue(LoginScenario.NORMAL).getToken()!!.accessToken)
        assertEquals("t-APP_PLATFORM_BIND", files.getValue(LoginScenario.APP_PLATFORM_BIND).getToken()!!.accessToken)
        assertEquals("t-ACCOUNT_SWAP", files.getValue(LoginScenario.ACCOUNT_SWAP).getToken()!!.accessToken)
        assertEquals("t-default", LoginSharedPref.build().getToken()!!.accessToken)
        // saving null removes the token; an unreadable one reads as none
        default.saveToken(null)
        assertNull(default.getToken())
        // write() puts raw text under the token key, bypassing saveToken.
        default.write(tokenKey(), "{broken")
        // Unparseable JSON reads as no token.
        assertNull(default.getToken())
        // a token saved by SDK 4 (no version, no login platform) is brought up to date
        default.write(tokenKey(), """{"authToken":"old","tokenPlatformType":11}""")
        // The old format is migrated, and the login platform is filled in.
        assertEquals(PlatformType.TWITTER, default.getToken()!!.loginPlatform)
        default.write(tokenKey(), """{"tokenPlatformType":11}""")
        // Without an authToken field, the old format reads as no token.
        assertNull(default.getToken())
    }

    /**
     * The preference key the token is stored under, built from the package name.
     */
    private fun tokenKey() = "${app.packageName}.msdk.token"

    /**
     * Starts a login from the game and runs the login screen it opens.
     */
    private fun login(params: LoginParams): Pair<ActivityController<LoginProxyActivity>, MutableList<Result<AuthToken>>> {
        // Every result the login callback delivers, in order.
        val results = mutableListOf<Result<AuthToken>>()
        // Starts the proxy from the game. Robolectric records the intent instead of launching it.
        LoginProxyActivity.login(game, params) { results += it }
        val intent = shadowOf(app).nextStartedActivity
        // Builds and resumes the proxy from that intent so the login actually runs.
        return Robolectric.buildActivity(LoginProxyActivity::class.java, intent).setup() to results
    }
}
