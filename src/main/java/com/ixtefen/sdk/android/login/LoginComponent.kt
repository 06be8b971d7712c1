package com.ixtefen.sdk.android.login

import android.app.Activity
import android.content.Context
import androidx.activity.result.ActivityResultCaller
import androidx.startup.Initializer
import com.ixtefen.sdk.android.component.PlatformComponent
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.handler.LoginTokenOwner
import com.ixtefen.sdk.android.login.handler.LoginTokenRefresher
import com.ixtefen.sdk.android.login.handler.LoginUnAuthHandler
import com.ixtefen.sdk.android.login.ui.LoginProxyActivity
import kotlin.reflect.KClass

/**
 * A platform's login, started lazily by androidx.startup (listed in the manifest with the value
 * msdk_startup_lazily): the initializer is the component, and it builds the platform's handlers.
 */
abstract class LoginComponent : Initializer<PlatformComponent>, PlatformComponent {

    abstract val supportPlatformTypes: IntArray

    /**
     * Subclasses set their platform's library up, then call this.
     */
    override fun create(context: Context): PlatformComponent = this

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()

    override fun match(platformType: Int): Boolean = supportPlatformTypes.contains(platformType)

    abstract fun buildAuthHandler(
        platformType: Int,
        activity: Activity,
        activityResultCaller: ActivityResultCaller,
    ): LoginAuthHandler?

    open fun buildUnAuthHandler(platformType: Int, activity: Activity): LoginUnAuthHandler? = null

    open fun buildTokenRefresher(platformType: Int, activity: Activity): LoginTokenRefresher? = null

    open fun buildTokenOwner(platformType: Int, activity: Activity): LoginTokenOwner? = null

    /**
     * The screen logins run in; a web login's redirect comes back to it.
     */
    protected fun buildDeeplinkReceivers(): Set<KClass<out Activity>> = setOf(LoginProxyActivity::class)
}
