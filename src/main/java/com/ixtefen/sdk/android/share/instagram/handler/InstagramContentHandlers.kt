/*
 * Turns text, image, video and story content into intents aimed at the Instagram app and launches
 * them through the share-sheet base handler's launcher. share runs on the activity's lifecycle
 * scope. It first checks that Instagram is installed, then awaits the subclass's suspend
 * buildIntent, then launches the intent. Only failures are reported from here; a launch that
 * succeeds leaves the outcome to the handling of the launcher's result. Feed-type shares use
 * sendIntent, which binds ACTION_SEND to Instagram's package and wraps it with createChooser.
 * Stories use Instagram's ADD_TO_STORY action directly.
 */
package com.ixtefen.sdk.android.share.instagram.handler

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultCaller
import com.facebook.FacebookSdk
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.app.AppManager
import com.ixtefen.sdk.android.exts.launchSafely
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.share.exts.getImageUri
import com.ixtefen.sdk.android.share.exts.getVideoUri
import com.ixtefen.sdk.android.share.instagram.model.InstagramShareStoryContent
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.model.ShareImageContent
import com.ixtefen.sdk.android.share.model.ShareTextContent
import com.ixtefen.sdk.android.share.model.ShareVideoContent
import com.ixtefen.sdk.android.share.system.AbsShareSheetContentHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Used both as the target package of the intents and as the package granted read access to story
 * stickers.
 */
private const val INSTAGRAM_PACKAGE = "com.instagram.android"

/**
 * Gives the content to the Instagram app by the intent [buildIntent] makes: APP_NOT_INSTALLED
 * without the app, INVALID_PARAMETERS when there is no intent to make (no text, a file that does
 * not exist). Instagram reports nothing back, so its screen closing is the success.
 */
internal abstract class InstagramContentHandler<T : ShareContent>(
    private val activity: Activity,
    activityResultCaller: ActivityResultCaller,
) : AbsShareSheetContentHandler<T>(activity, activityResultCaller) {

    /**
     * Returning null means there is nothing to share, and share reports this as
     * INVALID_PARAMETERS.
     */
    protected abstract suspend fun buildIntent(content: T): Intent?

    override fun share(content: T) {
        // Main.immediate starts the block without a re-dispatch when the caller is already on the
        // main thread; buildIntent can still suspend inside it.
        activity.lifecycleScope.launch(Dispatchers.Main.immediate) {
            // The return after reporting keeps the code from building or launching an intent when
            // the app is missing.
            if (!AppManager.isInstalled(PlatformType.INSTAGRAM)) {
                callback?.onResult(Result.Failure(CommonError.APP_NOT_INSTALLED.withCauseMessage(null)))
                return@launch
            }
            val intent = buildIntent(content)
            val launched = if (intent == null) {
                Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage(null))
            } else {
                activityResultLauncher.launchSafely(intent)
            }
            // Only failures reach the callback here, whether from a null intent or from a failed
            // launchSafely call.
            if (launched is Result.Failure) callback?.onResult(launched)
        }
    }

    /**
     * Instagram's targets for ACTION_SEND (feed, stories, chats) in the share sheet.
     */
    protected fun sendIntent(type: String, build: Intent.() -> Unit): Intent =
        createChooser(Intent(Intent.ACTION_SEND).setType(type).setPackage(INSTAGRAM_PACKAGE).apply(build))

    /**
     * EXTRA_STREAM alone is not covered by the read grant. The grant flag applies to the intent's
     * data and ClipData, so the same URI is also put in ClipData to let Instagram read it.
     */
    protected fun sendStream(type: String, uri: Uri): Intent = sendIntent(type) {
        putExtra(Intent.EXTRA_STREAM, uri)
        clipData = ClipData.newRawUri(null, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}

/**
 * The text with its link, as one text.
 */
internal class InstagramTextContentHandler(activity: Activity, activityResultCaller: ActivityResultCaller) :
    InstagramContentHandler<ShareTextContent>(activity, activityResultCaller) {

    override suspend fun buildIntent(content: ShareTextContent): Intent? {
        // Empty parts are dropped before joining, and hashtags are not included. For example,
        // content "Hi" with link "L" gives "Hi L"; content "Hi" with an empty link gives "Hi";
        // both empty gives "", so null is returned.
        val text = listOf(content.content, content.link).filter { it.isNotEmpty() }.joinToString(" ")
        if (text.isEmpty()) return null
        return sendIntent("text/plain") { putExtra(Intent.EXTRA_TEXT, text) }
    }
}

/**
 * A null image URI makes the intent null, and share then fails with INVALID_PARAMETERS.
 */
internal class InstagramImageContentHandler(activity: Activity, activityResultCaller: ActivityResultCaller) :
    InstagramContentHandler<ShareImageContent>(activity, activityResultCaller) {

    override suspend fun buildIntent(content: ShareImageContent): Intent? =
        content.getImageUri("instagram_share_image")?.let { sendStream("image/*", it) }
}

/**
 * A null video URI makes the intent null, and share then fails with INVALID_PARAMETERS.
 */
internal class InstagramVideoContentHandler(activity: Activity, activityResultCaller: ActivityResultCaller) :
    InstagramContentHandler<ShareVideoContent>(activity, activityResultCaller) {

    override suspend fun buildIntent(content: ShareVideoContent): Intent? =
        content.getVideoUri("instagram_share_video")?.let { sendStream("video/*", it) }
}

/**
 * Instagram's "add to story" screen: the background video as its data, the first sticker as the
 * interactive asset (every sticker readable by Instagram, in the order added), the two colours,
 * and the app's Facebook id as the source.
 */
internal class InstagramStoryContentHandler(
    private val activity: Activity,
    activityResultCaller: ActivityResultCaller,
) : InstagramContentHandler<InstagramShareStoryContent>(activity, activityResultCaller) {

    override suspend fun buildIntent(content: InstagramShareStoryContent): Intent? {
        val videoUri = content.backgroundVideo?.getVideoUri("instagram_story_video")
        // Each index comes from the sticker's position in the full list, and stickers whose URI is
        // null are dropped. If only stickers 0 and 2 give URIs, the names used are
        // "instagram_story_sticker0" and "instagram_story_sticker2".
        val stickerUris = content.stickers.mapIndexedNotNull { index, sticker -> sticker.getImageUri("instagram_story_sticker$index") }
        // A story needs a background video or at least one usable sticker; with neither, share
        // fails with INVALID_PARAMETERS.
        if (videoUri == null && stickerUris.isEmpty()) return null
        return Intent("com.instagram.share.ADD_TO_STORY").apply {
            setPackage(INSTAGRAM_PACKAGE)
            putExtra("source_application", FacebookSdk.getApplicationId())
            if (videoUri != null) setDataAndType(videoUri, "video/*") else type = "image/*"
            // Only the first sticker is put in the intent.
            stickerUris.firstOrNull()?.let { putExtra("interactive_asset_uri", it) }
            content.topBackgroundColor?.let { putExtra("top_background_color", it) }
            content.bottomBackgroundColor?.let { putExtra("bottom_background_color", it) }
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // URIs placed in plain extras such as interactive_asset_uri are not covered by
            // FLAG_GRANT_READ_URI_PERMISSION, so each sticker URI is granted to Instagram
            // explicitly.
            stickerUris.forEach { activity.grantUriPermission(INSTAGRAM_PACKAGE, it, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        }
    }
}
