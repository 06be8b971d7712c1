package com.ixtefen.gmsdkunity

import android.app.Activity
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ixtefen.gmsdkunity.features.RegistrationFormFeature
import com.ixtefen.example.Host
import com.ixtefen.sdk.android.GameMessages
import com.ixtefen.sdk.android.TestApp
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.storage.LoginSharedPref
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.registration.form.RegistrationFormManager
import com.ixtefen.sdk.android.webview.InternalWebView
import com.ixtefen.sdk.android.webview.WebViewLoadCallback
import com.ixtefen.stubs.server.StubServer
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The registration form as Unity calls it, after a login saved as a login would save it. The
 * server stand-in hashes a user's state from the token; the users here are: bob-000001 new,
 * bob-000002 identified (18+), alice-0001 skipped, alice-0002 verifying (13-17). The form page is
 * not run: its calls are made on the interface object it would call, and the messages the game
 * gets are read from the Unity stand-in's output.
 */
@RunWith(RobolectricTestRunner::class)
class RegistrationFormFeatureTest {

    private lateinit var server: StubServer
    private lateinit var activity: Activity
    private val feature = RegistrationFormFeature()
    private lateinit var messages: GameMessages

    @Before
    fun setUp() {
        server = TestApp.start()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
        Host.activity = activity
        Host.online(true)
        // whether a form is shown is kept process-wide; each test starts with none
        RegistrationFormManager(activity).closeForm()
        messages = GameMessages()
    }

    @After
    fun tearDown() {
        messages.close()
        server.stop()
    }

    private fun login(user: String) =
        LoginSharedPref.build().saveToken(AuthToken("token-$user", PlatformType.GUEST).apply { openId = user })

    private fun message(type: MsgType): JsonObject =
        messages.take(type.name)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun result(): JsonObject = message(MsgType.OnRegistrationFormResult)

    private fun JsonObject.form(vararg names: String) = names.map { getAsJsonObject("data")[it].asBoolean }

    private fun verification(region: String): JsonObject =
        feature.getUserVerificationInfo(region).let { message(MsgType.OnGetUserVerificationInfo) }

    private val dialog get() = ShadowDialog.getLatestDialog()

    private val formView: InternalWebView
        get() = (dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as InternalWebView

    /** The page calls its interface object, as its script would. */
    private fun page(method: String, vararg args: Any) {
        val target = shadowOf(formView).getJavascriptInterface("msdkRegistrationForm")
        target.javaClass.methods.first { it.name == method }.invoke(target, *args)
        idle()
    }

    @Test
    fun openFormShowsTheFormAndEndsWithThePagesResult() {
        login("bob-000001")
        feature.openForm("th", "en_US", false)
        message(MsgType.OnRegistrationFormDialogShown)
        assertTrue(dialog.isShowing)
        // the form's page, for this user, region and locale
        val url = Uri.parse(shadowOf(formView).lastLoadedUrl)
        assertEquals("${server.url}/registration-form/th", url.buildUpon().clearQuery().build().toString())
        assertEquals(
            mapOf("access_token" to "token-bob-000001", "region" to "th", "app_id" to "100067", "locale" to "en_US"),
            url.queryParameterNames.associateWith { url.getQueryParameter(it) })

        // the page asks for the requirement; the reply calls its function with its message id
        page("getRequirement", "m-1", "onRequirement")
        val script = shadowOf(formView).lastEvaluatedJavascript
        assertTrue(script, script.contains("onRequirement('m-1', \""))
        val reply = JsonParser.parseString(JsonParser.parseString(script.substringAfter("'m-1', ").substringBefore(");")).asString).asJsonObject
        assertEquals(listOf(true, 13, 20, true), reply.getAsJsonObject("game_requirement").let {
            listOf(it["is_form_required"].asBoolean, it["game_min_age"].asInt, it["gov_min_age"].asInt, it["is_skippable"].asBoolean)
        })
        assertEquals(listOf(false, false, "UNVERIFIED"), reply.getAsJsonObject("user_requirement").let {
            listOf(it["has_user_identified"].asBoolean, it["has_user_skipped"].asBoolean, it["verification_status"].asString)
        })
        // a message id with a line break stays one JS string
        page("getRequirement", "m\n2", "onRequirement")
        assertTrue(shadowOf(formView).lastEvaluatedJavascript.contains("onRequirement('m\\n2', "))
        // the keyboard, shown twice, pads the form by its height once; hidden, not at all
        fun keyboard(height: Int) = ViewCompat.dispatchApplyWindowInsets(formView,
            WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, height)).build())
        keyboard(300)
        keyboard(300)
        assertEquals(300, formView.paddingBottom)
        keyboard(0)
        assertEquals(0, formView.paddingBottom)

        // the page exits: the game gets the page's flags, then the close
        page("onExit", false, true, "")
        assertEquals(listOf(MsgType.OnRegistrationFormResult.name, MsgType.OnRegistrationFormDialogClosed.name), messages.sent.map { it.first })
        val result = result()
        assertEquals(0, result["code"].asInt)
        assertEquals(listOf(false, true, true), result.form("hasUserSkipped", "hasUserIdentified", "wasFormDisplayed"))
        assertEquals("""{"isRequired":true,"gameMinimumAge":13,"govMinimumAge":20,"isSkippable":true}""",
            result.getAsJsonObject("data")["gameRequirement"].toString())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun getUserVerificationInfoGivesTheAgeGroupAndStatusNumber() {
        login("alice-0002")
        // legacy (vn): the status follows the identified flag alone; V2 (th) sends it
        assertEquals("""{"data":{"ageGroup":"13-17","status":4},"code":0}""", verification("vn").toString())
        assertEquals("""{"data":{"ageGroup":"13-17","status":2},"code":0}""", verification("th").toString())
        login("bob-000002")
        assertEquals("""{"data":{"ageGroup":"18+","status":1},"code":0}""", verification("kr").toString())
        assertEquals("""{"data":{"ageGroup":"18+","status":1},"code":0}""", verification("TH").toString())
        assertEquals(
            listOf("/api/v1/game/local-requirement/user-info", "/api/v1/id-verification/th/user/general-info"),
            server.requests.map { it.substringAfter(' ') }.filter { "user" in it }.distinct())
    }

    @Test
    fun closeFormClosesAnOpenForm() {
        login("alice-0001")
        feature.closeForm()
        feature.openForm("kr", "", true)
        message(MsgType.OnRegistrationFormDialogShown)
        feature.closeForm()
        message(MsgType.OnRegistrationFormDialogClosed)
        assertFalse(dialog.isShowing)
        // once closed, a form can be opened again
        feature.openForm("kr", "", true)
        message(MsgType.OnRegistrationFormDialogShown)
        feature.closeForm()
    }

    @Test
    @Config(qualifiers = "th-rTH")
    fun theFormIsShownToWhoHasNeitherIdentifiedNorSkippedUnlessForced() {
        login("bob-000002")
        feature.openForm("vn", "", false)
        assertEquals(listOf(true, false, false), result().form("hasUserIdentified", "hasUserSkipped", "wasFormDisplayed"))
        login("alice-0001")
        // no region: the device's (th)
        feature.openForm("", "", false)
        result().let {
            assertEquals(listOf(false, true, false), it.form("hasUserIdentified", "hasUserSkipped", "wasFormDisplayed"))
            assertEquals(20, it.getAsJsonObject("data").getAsJsonObject("gameRequirement")["govMinimumAge"].asInt)
        }
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        feature.openForm("th", "", true)
        message(MsgType.OnRegistrationFormDialogShown)
        // while it is open, another openForm does nothing
        feature.openForm("vn", "", true)
        idle()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        feature.closeForm()
        message(MsgType.OnRegistrationFormDialogClosed)
        // a region that does not require it
        feature.openForm("us", "", true)
        assertEquals(1004, result()["code"].asInt)
        assertTrue(messages.sent.isEmpty())
    }

    @Test
    fun errorsReachTheGameWithoutAForm() {
        // no login
        feature.openForm("th", "en_US", false)
        assertEquals(3002, result()["code"].asInt)
        assertEquals(3002, verification("th")["code"].asInt)
        // a token the server does not know
        login("x")
        feature.openForm("vn", "en_US", false)
        assertEquals(3006, result()["code"].asInt)
        assertEquals(3006, verification("th")["code"].asInt)
        // no network
        login("bob-000001")
        Host.online(false)
        feature.openForm("th", "en_US", false)
        assertEquals(1003, result()["code"].asInt)
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
    }

    @Test
    fun theFormsOtherWaysOut() {
        login("bob-000001")
        feature.openForm("th", "en_US", false)
        message(MsgType.OnRegistrationFormDialogShown)
        // a page that fails to load gets the error notice; a link opens in the browser
        (dialog as WebViewLoadCallback).onReceiveError(formView, -2, "no host", shadowOf(formView).lastLoadedUrl)
        idle()
        assertEquals(2, (formView.parent as ViewGroup).childCount)
        assertTrue((dialog as WebViewLoadCallback).shouldOverrideUrlLoading(formView, "https://terms.example/"))
        assertEquals("https://terms.example/", shadowOf(activity).nextStartedActivity.dataString)
        // the page exits with an error
        page("onExit", false, false, "form broke")
        assertEquals(1007, result()["code"].asInt)
        message(MsgType.OnRegistrationFormDialogClosed)

        // back on a skippable form: the server's flags, displayed
        feature.openForm("th", "en_US", false)
        message(MsgType.OnRegistrationFormDialogShown)
        dialog.onBackPressed()
        assertEquals(listOf(false, false, true), result().form("hasUserSkipped", "hasUserIdentified", "wasFormDisplayed"))
        message(MsgType.OnRegistrationFormDialogClosed)
        // vn's form cannot be skipped: back leaves it open
        feature.openForm("vn", "en_US", false)
        message(MsgType.OnRegistrationFormDialogShown)
        dialog.onBackPressed()
        idle()
        assertTrue(dialog.isShowing)
        feature.closeForm()
    }
}
