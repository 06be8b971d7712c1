/*
 * Drives the SDK's share flows end to end under Robolectric, checking what reaches the server, the
 * game and other apps. setUp starts the server, points Twitter's API host at it, makes a plain
 * Activity the game for both UnityPlayer and Host, and resets Twitter's session and Facebook's
 * token; tearDown closes the message collector and stops the server. A share begins either through
 * a Unity bridge call, whose outcome arrives as an OnShareResult message that gameResult reads, or
 * through share(), whose callback fills a results list. Either way screen() must run next: it
 * takes the intent that started ShareProxyActivity and brings that screen up, so later started()
 * calls see the intents the screen itself starts. Those intents are checked, then closed with
 * answer() or Host.facebook.
 */
package com.ixtefen.sdk.android.share

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Parcel
import android.widget.EditText
import com.facebook.AccessToken
import com.facebook.FacebookActivity
import com.ixtefen.example.Host
import com.ixtefen.example.browse
import com.ixtefen.example.installBrowser
import com.ixtefen.gmsdkunity.features.InstagramShare
import com.ixtefen.gmsdkunity.features.TwitterShare
import com.ixtefen.sdk.android.R
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.GameMessages
import com.ixtefen.sdk.android.TestApp
import com.ixtefen.sdk.android.component.DeeplinkComponent
import com.ixtefen.sdk.android.component.PlatformComponentManager
import com.ixtefen.sdk.android.image.LoadImageJobManager
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.share.facebook.model.FacebookShareStoryContent
import com.ixtefen.sdk.android.share.instagram.model.InstagramShareStoryContent
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.model.ShareImageBytesContent
import com.ixtefen.sdk.android.share.model.ShareImageFileContent
import com.ixtefen.sdk.android.share.model.ShareTextContent
import com.ixtefen.sdk.android.share.model.ShareVideoFileContent
import com.ixtefen.sdk.android.share.twitter.model.TwitterShareImageContent
import com.ixtefen.sdk.android.share.twitter.model.TwitterShareTextContent
import com.ixtefen.sdk.android.share.twitter.model.TwitterShareVideoContent
import com.ixtefen.sdk.android.share.ui.ShareProxyActivity
import com.ixtefen.sdk.android.utils.FileUtils
import com.ixtefen.stubs.server.StubServer
import com.twitter.sdk.android.core.TwitterAuthToken
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.internal.TwitterApi
import com.unity3d.player.UnityPlayer
import java.io.File
import java.io.FilterInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowDialog

/**
 * Shares to Twitter, Instagram and Facebook, through the Unity bridge or ShareProxyActivity, with
 * Twitter's API on the server stand-in. Other apps' screens (Twitter's, Instagram's, Facebook's,
 * the share sheet) are read from the intents started, and answer as they would.
 */
@RunWith(RobolectricTestRunner::class)
class ShareTest {

    /**
     * Started in setUp and stopped in tearDown for each test; assertions read its state map
     * (tokens, media, tweets) and its requests list to see what the SDK sent.
     */
    private lateinit var server: StubServer
    /**
     * Read from RuntimeEnvironment on each use, so it is the application Robolectric set up for
     * the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A plain Activity taken through create, start and resume by setup(); bridge calls and
     * ShareProxyActivity.share both start the share screen from it.
     */
    private lateinit var game: Activity
    /**
     * Collects the messages sent to the game; gameResult takes OnShareResult from it, and a fresh
     * one per test keeps an earlier test's result from being taken.
     */
    private lateinit var messages: GameMessages

    @Before
    fun setUp() {
        // Started before the Twitter host property is set, because that property needs the
        // server's url.
        server = TestApp.start()
        // Granted so the SDK's network calls are not refused by Robolectric's permission checks.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        // Twitter API requests go to the server's url, which is why tests can read the posted
        // tweets and media from server.state.
        System.setProperty(TwitterApi.HOST_PROPERTY, server.url)
        // Gives Twitter's authorize page something to open in; the login test follows it with
        // browse().
        installBrowser()
        // Both UnityPlayer and Host get this same activity, so bridge calls and Host helpers act
        // on one game screen.
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = game
        Host.activity = game
        // signed out of Twitter and Facebook, whose state outlives a test; Twitter's components
        // (its login one too) are started first, or a share would start Twitter anew, signed out
        PlatformComponentManager.getComponents(PlatformType.TWITTER, DeeplinkComponent::class).toList()
        TwitterCore.getInstance().sessionManager.clearActiveSession()
        AccessToken.setCurrentAccessToken(null)
        // Made after the sign-outs, one per test, and closed in tearDown.
        messages = GameMessages()
    }

    @After
    fun tearDown() {
        // Ends the per-test resources; Twitter and Facebook sign-in state is reset in setUp
        // instead, since it outlives a test.
        messages.close()
        server.stop()
    }

    /**
     * Takes the next OnShareResult message, waiting with a limit of 20_000, and reads its "code"
     * as an Int: 0 for success, otherwise a CommonError code.
     */
    private fun gameResult(): Int = messages.take("OnShareResult", 20_000)["code"].asInt

    /**
     * Returns a path in the app's cache dir after Host.file writes it with the given size in
     * kilobytes; with the default 0, the size is left to Host.file.
     */
    private fun file(name: String, kilobytes: Int = 0) = File(app.cacheDir, name).path.also { Host.file(it, kilobytes) }

    /**
     * Each call takes one recorded activity start, so the calls must follow the order in which the
     * code under test starts activities.
     */
    private fun started(): Intent = TestApp.awaitMain { shadowOf(app).nextStartedActivity }

    /** The share screen the game (or a share call) started. */
    private fun screen(): ActivityController<ShareProxyActivity> =
        Robolectric.buildActivity(ShareProxyActivity::class.java, started()).setup()

    /**
     * Returns the running share screen with the list its callback fills; screen() consumes the
     * screen's own start, leaving later started() calls for the intents it starts.
     */
    private fun share(platformType: Int, content: ShareContent): Pair<ActivityController<ShareProxyActivity>, MutableList<Result<String>>> {
        // Empty until the share finishes; tests wait on firstOrNull() becoming non-null.
        val results = mutableListOf<Result<String>>()
        ShareProxyActivity.share(game, platformType, content) { results += it }
        return screen() to results
    }

    /** Another app's screen, started by the share screen, closes with this answer. */
    private fun answer(screen: ActivityController<ShareProxyActivity>, intent: Intent, resultCode: Int) =
        shadowOf(screen.get()).receiveResult(intent, resultCode, null)

    /** Signed in to Twitter with a token the stand-in issued (or, with known = false, did not). */
    private fun signedIn(known: Boolean = true) {
        // The server's token map is untyped in state, hence the cast; registering "tw-known" with
        // user id 42 lets the server accept the session set below.
        @Suppress("UNCHECKED_CAST")
        if (known) (server.state["twitter.tokens"] as MutableMap<String, Pair<String, Long>>)["tw-known"] = "secret" to 42L
        // The same secret and id 42 as the registered entry; with known = false the token
        // "tw-other" is never put in the map.
        TwitterCore.getInstance().sessionManager.activeSession = TwitterSession(TwitterAuthToken(if (known) "tw-known" else "tw-other", "secret"), 42, "u")
    }

    /**
     * A text form of the share dialog from Host.shareDialog, such as "avatar 48x48, ... button
     * Post", taken on the main thread.
     */
    private fun dialog(): String = TestApp.awaitMain { Host.shareDialog() }

    /**
     * A text tweet with editing enabled; link defaults to empty, so only the text is shared.
     */
    private fun twitterText(text: String, link: String = "") = TwitterShareTextContent.Builder()
        .text(ShareTextContent.Builder().content(text).link(link).build()).enableEditText(true).build()

    @Test
    fun twitterVideoWithoutTheAppLogsInShowsTheDialogAndPostsInSegments() {
        // 6000 KiB is 6,144,000 bytes, more than one 5 MiB segment.
        val video = file("clip.mp4", 6000)
        // Twitter is not installed and setUp signed out, so the share must log in first and then
        // show the SDK's own dialog.
        TwitterShare.shareVideoToTwitter(video, "My replay", "https://example.com/r", true, "replay")
        // Brings up the share screen the bridge call started, which then starts the browser for
        // Twitter's authorize page.
        val proxy = screen()
        // Twitter's authorize page in the browser; its redirect comes back to the share screen
        proxy.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(browse(started().dataString!!))))
        // the user's name and avatar, the text with Twitter's weighted count (a link counts 23)
        val shown = TestApp.awaitMain { dialog().takeIf { it.startsWith("avatar 48x48") } }
        // Weighted count: "My replay " is 10, the link 23 and " #replay" 8, so 41 of 280 are used
        // and 239 are left.
        assertTrue(shown, shown.matches(Regex("""avatar 48x48, User \d+ @user\d+: "My replay https://example.com/r #replay" \(239 left\), with media, button Post""")))
        // Presses Post in the dialog.
        Host.send()
        assertEquals(0, gameResult())
        // 6000 KiB in two segments of at most 5 MiB, processed, then the tweet with the media
        val media = (server.state["twitter.media"] as Map<*, *>).values.single().toString()
        // 6,144,000 bytes split as 5,242,880 (5 MiB) plus 901,120.
        assertEquals("video/mp4, 2 segment(s) of [5242880, 901120] bytes, succeeded", media)
        // A GET on the upload path shows the media's processing status was asked for.
        assertTrue(server.requests.contains("GET /2/media/upload"))
        // A stored tweet is its text and then its media ids in brackets, as "Edited []" below
        // shows for a tweet without media.
        assertTrue((server.state["twitter.tweets"] as Map<*, *>).values.single().toString().startsWith("My replay https://example.com/r #replay ["))
    }

    @Test
    fun twitterWithTheAppStartsItsIntentAndItsAnswerIsTheOutcome() {
        // With Twitter's app installed the share goes to its intent rather than to the dialog.
        Host.installApp("com.twitter.android")
        val image = file("shot.png")
        val (proxy, results) = share(PlatformType.TWITTER, TwitterShareImageContent.Builder().image(ShareImageFileContent(image)).text(twitterText("Score", "https://example.com")).build())
        val intent = started()
        // The tweet text and the link are joined with one space.
        assertEquals(listOf(Intent.ACTION_SEND, "com.twitter.android", "image/*", "Score https://example.com"),
            listOf(intent.action, intent.`package`, intent.type, intent.getStringExtra(Intent.EXTRA_TEXT)))
        @Suppress("DEPRECATION")
        val stream = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The image reaches Twitter through a content URI whose bytes match the file.
        assertEquals(File(image).readBytes().toList(), app.contentResolver.openInputStream(stream)!!.use { it.readBytes() }.toList())
        // RESULT_OK from Twitter's screen makes the callback's result a success.
        answer(proxy, intent, Activity.RESULT_OK)
        assertTrue(TestApp.awaitMain { results.firstOrNull() }.isSuccess())
        // hashtags alone are the text; Twitter's screen closed without posting
        val (again, cancelled) = share(PlatformType.TWITTER, TwitterShareTextContent.Builder().text(ShareTextContent.Builder().hashtags("win", "#gg").build()).build())
        val composer = started()
        // A hashtag without "#" gets one ("win" to "#win"), and one that has it is kept ("#gg").
        assertEquals("#win #gg", composer.getStringExtra(Intent.EXTRA_TEXT))
        answer(again, composer, Activity.RESULT_CANCELED)
        // RESULT_CANCELED maps to USER_CANCELLED.
        assertEquals(CommonError.USER_CANCELLED, TestApp.awaitMain { cancelled.firstOrNull() }.getErrorInfo())
    }

    @Test
    fun theDialogCountsWeightedCharactersPostsTheEditedTextAndCancels() {
        // Signed in and without Twitter's app, so the dialog appears without a login.
        signedIn()
        val (_, results) = share(PlatformType.TWITTER, twitterText("Hello"))
        // Waits until the dialog shows the user's avatar, so the user lookup has finished.
        TestApp.awaitMain { dialog().takeIf { it.startsWith("avatar") } }
        val dialog = ShadowDialog.getLatestDialog()
        val text = dialog.findViewById<EditText>(R.id.etText)!!
        // CJK characters weigh 2: 141 of them are 2 over the limit, and cannot be sent
        text.setText("字".repeat(141))
        assertTrue(dialog(), dialog().contains("(-2 left)"))
        // While the count is negative the Post button stays disabled.
        assertFalse(dialog.findViewById<android.view.View>(R.id.btnSend)!!.isEnabled)
        text.setText("Edited")
        Host.send()
        assertTrue(TestApp.awaitMain { results.firstOrNull() }.isSuccess())
        // The edited text, not the text the share began with, is posted.
        assertEquals("Edited []", (server.state["twitter.tweets"] as Map<*, *>).values.single())
        // an image tweet, then the dialog cancelled
        val (_, posted) = share(PlatformType.TWITTER, TwitterShareImageContent.Builder().image(ShareImageFileContent(file("a.png"))).build())
        assertTrue(dialog(), dialog().endsWith("with media, button Post"))
        // the avatar came from the cache at once: no load is left for its view
        assertNull(LoadImageJobManager.getJob(ShadowDialog.getLatestDialog().findViewById(R.id.ivAvatar)))
        Host.send()
        assertTrue(TestApp.awaitMain { posted.firstOrNull() }.isSuccess())
        // The media type follows the shared file, here a PNG.
        assertEquals("image/png", (server.state["twitter.media"] as Map<*, *>).values.single().toString().substringBefore(','))
        val (_, cancelled) = share(PlatformType.TWITTER, twitterText("Bye"))
        dialog()
        // Cancelling the dialog, not pressing Post, ends the share as USER_CANCELLED.
        ShadowDialog.getLatestDialog().cancel()
        assertEquals(CommonError.USER_CANCELLED, TestApp.awaitMain { cancelled.firstOrNull() }.getErrorInfo())
    }

    @Test
    fun aVideoStreamThatReadsInShortPartsIsUploadedInFullSegments() {
        signedIn()
        // 64 KiB, that is 65,536 bytes.
        val video = File(file("part.mp4", 64))
        // like a pipe's: 1000 bytes first, then as much as is asked, with nothing known to be ready
        shadowOf(app.contentResolver).registerInputStreamSupplier(FileUtils.getSharedFileUri(video.path)) {
            object : FilterInputStream(video.inputStream()) {
                var first = true
                /**
                 * Reporting nothing available means the upload cannot size its reads from
                 * available().
                 */
                override fun available() = 0
                /**
                 * Only the first read is capped at 1000 bytes; every later read returns up to what
                 * was asked.
                 */
                override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, if (first) 1000.also { first = false } else len)
            }
        }
        val (_, results) = share(PlatformType.TWITTER, TwitterShareVideoContent.Builder().video(ShareVideoFileContent(video.path)).build())
        dialog()
        Host.send()
        // A longer wait, as the video is uploaded and processed before the tweet.
        assertTrue(TestApp.awaitMain(20_000) { results.firstOrNull() }.isSuccess())
        // 1000 plus 64,536 gives the 65,536 bytes written, and the media record lists these two
        // segment sizes.
        assertEquals("video/mp4, 2 segment(s) of [1000, 64536] bytes, succeeded", (server.state["twitter.media"] as Map<*, *>).values.single().toString())
    }

    @Test
    fun aTokenTwitterDoesNotKnowShowsNoUserAndThePostFails() {
        // A session whose token the server never registered.
        signedIn(known = false)
        val (_, results) = share(PlatformType.TWITTER, twitterText("Hello"))
        // No avatar and an empty name and handle, hence the two spaces before the colon.
        assertTrue(dialog(), dialog().startsWith("no avatar,  : \"Hello\""))
        Host.send()
        assertFalse(TestApp.awaitMain { results.firstOrNull() }.isSuccess())
        // POST /2/tweets was still sent; the failure comes from the server's answer to it.
        assertTrue(server.requests.contains("POST /2/tweets"))
    }

    @Test
    fun aFileThatDoesNotExistGivesInvalidParameters() {
        Host.installApp("com.twitter.android")
        Host.installApp("com.instagram.android")
        // A path in the cache dir that is never written.
        val missing = File(app.cacheDir, "missing.png").path
        // Twitter's app is installed, yet the share ends with INVALID_PARAMETERS because the file
        // does not exist.
        TwitterShare.shareImageToTwitter(missing, "x", "", true)
        // The share screen must run for the bridge call to reach its result.
        screen()
        assertEquals(CommonError.INVALID_PARAMETERS.code, gameResult())
        // Instagram's video share checks the file the same way.
        InstagramShare.shareVideoToInstagram(missing)
        screen()
        assertEquals(CommonError.INVALID_PARAMETERS.code, gameResult())
        // without the app: the dialog has nothing to show
        shadowOf(app.packageManager).deletePackage("com.twitter.android")
        signedIn()
        val (_, results) = share(PlatformType.TWITTER, TwitterShareVideoContent.Builder().video(ShareVideoFileContent(missing)).build())
        assertEquals(CommonError.INVALID_PARAMETERS, TestApp.awaitMain { results.firstOrNull() }.getErrorInfo())
    }

    @Test
    fun instagramStoryStartsInstagramWithItsVideoStickersAndColours() {
        Host.installApp("com.instagram.android")
        // A 10 KiB video as the story's background.
        val video = file("story.mp4", 10)
        InstagramShare.shareStoryToInstagram(video, byteArrayOf(1, 2), byteArrayOf(3), "#112233", "#445566")
        val proxy = screen()
        val intent = started()
        // The action, target package, type and both colours come straight from the bridge call's
        // arguments.
        assertEquals(listOf("com.instagram.share.ADD_TO_STORY", "com.instagram.android", "video/*", "#112233", "#445566", "1000670002"),
            listOf(intent.action, intent.`package`, intent.type, intent.getStringExtra("top_background_color"),
                intent.getStringExtra("bottom_background_color"), intent.getStringExtra("source_application")))
        fun read(uri: Uri) = app.contentResolver.openInputStream(uri)!!.use { it.readBytes().toList() }
        // The background video is read through the intent's data URI.
        assertEquals(File(video).readBytes().toList(), read(intent.data!!))
        @Suppress("DEPRECATION")
        assertEquals(listOf<Byte>(1, 2), read(intent.getParcelableExtra("interactive_asset_uri")!!))
        answer(proxy, intent, Activity.RESULT_OK)
        assertEquals(0, gameResult())
    }

    @Test
    fun instagramSharesGoToItsTargetsInTheShareSheetAndNeedTheApp() {
        // Without Instagram installed the share fails with APP_NOT_INSTALLED.
        val (_, absent) = share(PlatformType.INSTAGRAM, ShareTextContent.Builder().content("Join").build())
        assertEquals(CommonError.APP_NOT_INSTALLED, TestApp.awaitMain { absent.firstOrNull() }.getErrorInfo())
        Host.installApp("com.instagram.android")
        @Suppress("DEPRECATION")
        fun target(content: ShareContent): Intent {
            val (proxy, results) = share(PlatformType.INSTAGRAM, content)
            val chooser = started()
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // the sheet's answer, whichever it is, ends the share
            answer(proxy, chooser, Activity.RESULT_CANCELED)
            // The result is a success even though the chooser answered RESULT_CANCELED.
            assertTrue(TestApp.awaitMain { results.firstOrNull() }.isSuccess())
            return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.also { assertEquals("com.instagram.android", it.`package`) }
        }
        val text = target(ShareTextContent.Builder().content("Join me").link("https://example.com/i").build())
        // Text and link are joined with a space, as for Twitter.
        assertEquals("text/plain" to "Join me https://example.com/i", text.type to text.getStringExtra(Intent.EXTRA_TEXT))
        val image = target(ShareImageBytesContent(byteArrayOf(9)))
        assertEquals("image/*", image.type)
        // The image bytes are handed over as a stream URI that reads back the single byte 9.
        assertEquals(listOf<Byte>(9), app.contentResolver.openInputStream(image.getParcelableExtra(Intent.EXTRA_STREAM)!!)!!.use { it.readBytes().toList() })
        assertEquals("video/*", target(ShareVideoFileContent(file("v.mp4", 1))).type)
    }

    @Test
    fun facebookShareLogsInShowsFacebooksDialogAndItsAnswerIsTheOutcome() {
        // setUp cleared Facebook's token, so this share starts with Facebook's login.
        val (proxy, results) = share(PlatformType.FACEBOOK, ShareTextContent.Builder().content("Come play").link("https://example.com/fb").hashtags("game").build())
        // Facebook's login screen, then its share dialog with the link, the quote and the hashtag
        Host.waitingOnApp = proxy.get() to started()
        Host.facebook(true)
        val dialog = started()
        // The share arguments are nested under "params" inside the METHOD_ARGS bundle.
        val params = dialog.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS")!!.getBundle("params")!!
        assertEquals(listOf("https://example.com/fb", "Come play", "#game"),
            listOf(params.getString("link"), params.getString("quote"), params.getString("hashtag")))
        Host.waitingOnApp = proxy.get() to dialog
        Host.facebook(true)
        // Once Facebook's dialog answers, the share's result is a success.
        assertTrue(TestApp.awaitMain { results.firstOrNull() }.isSuccess())
        // signed in now: straight to the dialog, which the user cancels
        val (again, cancelled) = share(PlatformType.FACEBOOK, ShareTextContent.Builder().link("https://example.com/fb").build())
        Host.waitingOnApp = again.get() to started()
        Host.facebook(false)
        assertEquals(CommonError.USER_CANCELLED, TestApp.awaitMain { cancelled.firstOrNull() }.getErrorInfo())
    }

    @Test
    fun facebookStoryNeedsFacebooksAppWhichReadsItsFilesThroughTheProvider() {
        // A 4 KiB background video, a PNG sticker and one top colour.
        val story = FacebookShareStoryContent(ShareVideoFileContent(file("bg.mp4", 4)), ShareImageFileContent(file("sticker.png")), "#112233")
        // without the app: Facebook's library reports it cannot show the story, which is unsupported
        val (proxy, absent) = share(PlatformType.FACEBOOK, story)
        // Facebook's login comes first, as no token is set.
        Host.waitingOnApp = proxy.get() to started()
        Host.facebook(true)
        // Builds the Facebook activity from the intent its library started and runs it, so it
        // produces its own error result.
        val error = Robolectric.buildActivity(FacebookActivity::class.java, started()).setup()
        // Hands that result code and data back to the share screen, as if Facebook's screen had
        // closed.
        shadowOf(proxy.get()).receiveResult(error.intent, shadowOf(error.get()).resultCode, shadowOf(error.get()).resultIntent)
        // Only the codes are compared.
        assertEquals(CommonError.UNSUPPORTED_OPERATION.code, TestApp.awaitMain { absent.firstOrNull() }.getErrorInfo()!!.code)
        // with it: its story screen gets the video and the sticker, readable through the provider
        Host.installApp("com.facebook.katana")
        val (again, results) = share(PlatformType.FACEBOOK, story)
        val intent = started()
        val args = intent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS")!!
        @Suppress("DEPRECATION")
        fun read(asset: String) = app.contentResolver.openInputStream(Uri.parse(args.getBundle(asset)!!.get("uri").toString()))!!.use { it.readBytes().toList() }
        // The one top colour is sent as a single-item list.
        assertEquals(listOf("com.facebook.katana", listOf("#112233")), listOf(intent.`package`, args.getStringArrayList("top_background_color_list")))
        assertEquals(File(app.cacheDir, "bg.mp4").readBytes().toList(), read("bg_asset"))
        assertEquals(File(app.cacheDir, "sticker.png").readBytes().toList(), read("interactive_asset_uri"))
        Host.waitingOnApp = again.get() to intent
        Host.facebook(true)
        // Facebook's app answering success completes the story share.
        assertTrue(TestApp.awaitMain { results.firstOrNull() }.isSuccess())
    }

    @Test
    fun contentsComeBackWholeFromTheParcelTheyTravelIn() {
        // Writes the content into a fresh Parcel and reads it back; without rewinding to position
        // 0 the read would begin after the written data.
        fun <T : ShareContent> trip(content: T): T = Parcel.obtain().run {
            writeParcelable(content, 0)
            setDataPosition(0)
            @Suppress("DEPRECATION", "UNCHECKED_CAST")
            readParcelable<T>(javaClass.classLoader) as T
        }
        // File image, text and link, with editing enabled.
        val tweet = trip(TwitterShareImageContent.Builder().image(ShareImageFileContent("/a.png")).text(twitterText("t", "l")).build())
        assertEquals(listOf("/a.png", "t", "l", true),
            listOf((tweet.image as ShareImageFileContent).filePath, tweet.text!!.text.content, tweet.text!!.text.link, tweet.text!!.enableEditText))
        // Two sticker() calls add two stickers, kept in the order they were added.
        val story = trip(InstagramShareStoryContent.Builder().sticker(ShareImageBytesContent(byteArrayOf(1)))
            .backgroundVideo(ShareVideoFileContent("/v.mp4")).sticker(ShareImageBytesContent(byteArrayOf(2))).topBackgroundColor("#1").build())
        assertEquals(listOf(listOf<Byte>(1), listOf<Byte>(2)), story.stickers.map { (it as ShareImageBytesContent).bytes!!.toList() })
        // The bottom colour is never set, so it comes back as null.
        assertEquals(listOf("/v.mp4", "#1", null),
            listOf((story.backgroundVideo as ShareVideoFileContent).filePath, story.topBackgroundColor, story.bottomBackgroundColor))
    }
}
