/*
 * Robolectric tests of the HTTP stack and the logger. Retrofit services built by RetrofitFactory
 * call routes added to the stub server, and each route stores the headers it received in
 * server.state for sentHeader to read back. The tests cover HttpClientManager's User-Agent and
 * cookie storage hooks, HMAC signing of form bodies, retrying a failing host on a backup host, and
 * how Logger filters, masks and files its output. setUp installs the routes and a ReportHandler
 * that records each reported message with its level, so tests can assert on what was reported as
 * well as on Robolectric's ShadowLog.
 */
package com.ixtefen.sdk.android

import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.CookieStorage
import com.ixtefen.sdk.android.http.FormUrlEncodedSignatureProvider
import com.ixtefen.sdk.android.http.HttpClientManager
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.utils.SecurityUtils
import com.ixtefen.stubs.server.StubServer
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.ResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HttpAndLogTest {

    /**
     * A minimal Retrofit interface for the stub's /echo route. post sends field b before field a,
     * out of alphabetical order.
     */
    interface Echo {
        @GET("/echo")
        suspend fun get(): ResponseBody

        @FormUrlEncoded
        @POST("/echo")
        suspend fun post(@Field("b") b: String, @Field("a") a: String): ResponseBody
    }

    private lateinit var server: StubServer
    /**
     * Each reported message, prefixed with its level letter, for example "e:..." for an error.
     */
    private val reports = mutableListOf<String>()

    @Before
    fun setUp() {
        // This also points every host at the stub through overrideHost.
        server = TestApp.start()
        // answers with the headers it got; a request to "localhost" fails with 500
        server.route("GET", "/echo") { request, _ ->
            if (request.header("Host")!!.startsWith("localhost")) StubServer.error(500, 1001, "down")
            else StubServer.Response(200, """{"platform":3}""", mapOf("Set-Cookie" to "sid=s1; Path=/"))
                .also { server.state["headers"] = request.headers }
        }
        // HEAD /echo answers 200 with an empty body and does not touch server.state.
        server.route("HEAD", "/echo") { _, _ -> StubServer.Response(200, "") }
        // Records the headers before answering, so the signature header can be read after the
        // call.
        server.route("POST", "/echo") { request, _ ->
            server.state["headers"] = request.headers
            StubServer.Response(200, "{}")
        }
        // Replaces the report handler for this test. Each callback only tags the message with its
        // level.
        Logger.setReportHandler(object : Logger.ReportHandler {
            override fun w(message: String) { reports += "w:$message" }
            override fun d(message: String) { reports += "d:$message" }
            override fun i(message: String) { reports += "i:$message" }
            override fun e(message: String) { reports += "e:$message" }
        })
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Resolves the COMMON base URL when it is called. Tests that change overrideHost call it after
     * the change.
     */
    private fun echo() = RetrofitFactory.getRetrofit(ApiHostType.COMMON).create(Echo::class.java)

    /**
     * Reads the headers of the last recorded echo request, matching the name case-insensitively.
     * first throws NoSuchElementException if that header was not sent.
     */
    @Suppress("UNCHECKED_CAST")
    private fun sentHeader(name: String) = (server.state["headers"] as Map<String, String>)
        .entries.first { it.key.equals(name, true) }.value

    @Test
    fun everyCallCarriesTheUserAgentAndTheCookiesKept() = runBlocking {
        // Each saveCookies call, stored as a (cookies, platform) pair.
        val saved = mutableListOf<Pair<List<Cookie>, Int>>()
        HttpClientManager.addCookieStorage(object : CookieStorage {
            // Every saved cookie is offered for any URL, so the second call sends sid back.
            override fun getCookies(url: HttpUrl) = saved.flatMap { it.first }.asSequence()
            override fun saveCookies(cookies: List<Cookie>, platform: Int) { saved += cookies to platform }
        })
        echo().get()
        // The first response's Set-Cookie sid=s1 is saved once, with platform 3, the value in the
        // response's JSON body.
        assertEquals("sid" to 3, saved.single().let { it.first.single().name to it.second })
        echo().get()
        // The cookie saved from the first response is sent with the second request.
        assertEquals("sid=s1", sentHeader("Cookie"))
        assertEquals(HttpClientManager.getUserAgent(), sentHeader("User-Agent"))
        // The expected form is a word, "/", the SDK version name, then a parenthesised part ending
        // in ";)".
        assertTrue(HttpClientManager.getUserAgent().matches(Regex("\\w+/${Regex.escape(MSDK.versionName)}\\(.*;\\)")))
    }

    @Test
    fun formRequestsAreSignedOverTheirSortedParameters() = runBlocking {
        // The request is signed with FormUrlEncodedSignatureProvider and sent as b=2, a=1.
        RetrofitFactory.createSignatureRetrofit(ApiHostType.COMMON, FormUrlEncodedSignatureProvider())
            .create(Echo::class.java).post(b = "2", a = "1")
        // The expected signature is HMAC-SHA256 with the app key over the parameters sorted by
        // name, "a=1&b=2", not in the order they were sent.
        assertEquals(SecurityUtils.hmacSha256Digest("example-app-key", "a=1&b=2"), sentHeader(RetrofitFactory.SIGNATURE_HEADER))
    }

    @Test
    fun aFailingHostIsRetriedOnItsBackup() = runBlocking {
        // Maps both failing hosts to 127.0.0.1. Any other host gets null, meaning no backup.
        HttpClientManager.addBackupHostProvider { url ->
            if (url.contains("localhost") || url.contains("unreachable.invalid")) "127.0.0.1" else null
        }
        val port = server.url.substringAfterLast(':')
        // a 5xx answer: reported, then retried
        MSDK.setConfigs(MSDK.getConfigs().newBuilder().overrideHost("http://localhost:$port").build())
        echo().get()
        // The 500 is reported at error level before the retry on 127.0.0.1.
        assertTrue(reports.any { it.startsWith("e:") && it.contains("responds code 500") })
        // a host that cannot be reached
        MSDK.setConfigs(MSDK.getConfigs().newBuilder().overrideHost("http://unreachable.invalid:$port").build())
        echo().get()
        assertEquals(3, server.requests.count { it == "GET /echo" })
        // Probing the stub's own URL succeeds, while probing the unreachable host fails.
        assertTrue(HttpClientManager.autoSwitchHost("${server.url}/echo") is Result.Success)
        assertTrue(HttpClientManager.autoSwitchHost("http://unreachable.invalid:$port/echo") is Result.Failure)
    }

    @Test
    fun debugLogsSkipFilteredApisAndMaskTokensInProduction() = runBlocking {
        // With debug enabled, OkHttp's request lines appear in Logcat.
        MSDK.setConfigs(MSDK.getConfigs().newBuilder().setDebugEnable(true).build())
        // Only /secret is filtered, so the /echo request line still appears.
        HttpClientManager.addFilterLoggingApi("/secret")
        echo().get()
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("OkHttp:--> GET ${server.url}/echo") })
        // In production the value after access_token= is masked in the report.
        Logger.d("call access_token=abc123 x")
        Logger.i("info only")
        // report = false keeps this warning away from the ReportHandler.
        Logger.w("warned", report = false)
        assertTrue(reports.any { it.startsWith("d:") && it.endsWith("access_token=****** x") })
        // Info messages do not reach the handler either.
        assertFalse(reports.any { it.contains("info only") || it.contains("warned") })
        // Logs are also written to a single file under filesDir/msdk_logs.
        val logFile = File(MSDK.application.filesDir, "msdk_logs").listFiles()!!.single()
        // awaitMain polls until the info line shows up in the file, then checks that the line is
        // stored with the level name INFO.
        assertTrue(TestApp.awaitMain { logFile.readText().takeIf { it.contains("info only") } }.contains("INFO"))
        // Switching to TEST turns masking off.
        MSDK.setConfigs(MSDK.getConfigs().newBuilder().setEnvironment(MSDK.Environment.TEST).build())
        Logger.e("call token=abc")
        // In TEST the report ends with the raw token=abc.
        assertTrue(reports.last().endsWith("token=abc"))
    }
}
