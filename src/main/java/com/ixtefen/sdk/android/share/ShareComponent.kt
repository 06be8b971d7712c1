package com.ixtefen.sdk.android.share

import android.app.Activity
import android.content.Context
import androidx.activity.result.ActivityResultCaller
import androidx.startup.Initializer
import com.ixtefen.sdk.android.component.PlatformComponent
import com.ixtefen.sdk.android.share.handler.ShareContentHandler
import com.ixtefen.sdk.android.share.handler.ShareToFriendsHandler
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.ui.ShareProxyActivity
import kotlin.reflect.KClass

/**
 * A platform's sharing, started lazily by androidx.startup (listed in the manifest with the value
 * msdk_startup_lazily): the initializer is the component, and it builds the platform's handlers.
 */
abstract class ShareComponent : Initializer<PlatformComponent>, PlatformComponent {

    abstract val supportPlatformTypes: IntArray

    /**
     * Subclasses set their platform's library up, then call this.
     */
    override fun create(context: Context): PlatformComponent = this

    override fun dependencies(): MutableList<Class<out Initializer<*>>> = mutableListOf()

    override fun match(platformType: Int): Boolean = supportPlatformTypes.contains(platformType)

    /**
     * The handler of the content, built in the activity the share runs in; null when this
     * platform cannot share it.
     */
    abstract fun buildShareContentHandler(
        platformType: Int,
        content: ShareContent,
        activity: Activity,
        activityResultCaller: ActivityResultCaller,
    ): ShareContentHandler<*>?

    open fun buildShareToFriendsHandler(activity: Activity): ShareToFriendsHandler? = null

    /**
     * The screen shares run in; a web login's redirect during a share comes back to it.
     */
    protected fun buildDeeplinkReceivers(): MutableSet<KClass<out Activity>> = mutableSetOf(ShareProxyActivity::class)
}
