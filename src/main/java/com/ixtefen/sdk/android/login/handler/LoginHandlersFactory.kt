package com.ixtefen.sdk.android.login.handler

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.component.PlatformComponentManager
import com.ixtefen.sdk.android.login.LoginComponent

/**
 * Builds a platform's login handlers from the login components in the app (the first component
 * of the platform that builds one); each component starts on first use.
 */
object LoginHandlersFactory {

    private fun components(platformType: Int) =
        PlatformComponentManager.getComponents(platformType, LoginComponent::class)

    fun getAuthHandler(
        activity: Activity,
        activityResultCaller: ActivityResultCaller,
        platformType: Int,
    ): LoginAuthHandler? = components(platformType)
        .firstNotNullOfOrNull { it.buildAuthHandler(platformType, activity, activityResultCaller) }

    fun getUnAuthHandler(activity: Activity, platformType: Int): LoginUnAuthHandler? =
        components(platformType).firstNotNullOfOrNull { it.buildUnAuthHandler(platformType, activity) }

    /**
     * One handler for each platform of each login component that has one.
     */
    fun getUnAuthHandlers(activity: Activity): List<LoginUnAuthHandler> =
        PlatformComponentManager.getComponents(LoginComponent::class)
            .flatMap { component ->
                component.supportPlatformTypes.asSequence().mapNotNull { component.buildUnAuthHandler(it, activity) }
            }
            .toList()

    fun getTokenRefresher(activity: Activity, platformType: Int): LoginTokenRefresher? =
        components(platformType).firstNotNullOfOrNull { it.buildTokenRefresher(platformType, activity) }

    fun getTokenOwner(activity: Activity, platformType: Int): LoginTokenOwner? =
        components(platformType).firstNotNullOfOrNull { it.buildTokenOwner(platformType, activity) }
}
