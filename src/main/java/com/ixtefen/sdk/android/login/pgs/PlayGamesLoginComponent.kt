/*
 * Provides the Play Games login path. GOOGLE_PLAY_GAMES is its only platform, it initializes the
 * Play Games SDK when created, and it builds a PlayGamesAuthHandler on the given activity for each
 * auth handler request.
 */
package com.ixtefen.sdk.android.login.pgs

import android.app.Activity
import android.content.Context

import androidx.activity.result.ActivityResultCaller

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.component.PlatformComponent
import com.ixtefen.sdk.android.login.LoginComponent
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.model.PlatformType
import com.google.android.gms.games.PlayGamesSdk

internal class PlayGamesLoginComponent :
    LoginComponent() {

    override val supportPlatformTypes: IntArray = intArrayOf(
        PlatformType.GOOGLE_PLAY_GAMES,
    )

    override fun create(context: Context): PlatformComponent {
        // Initializes with MSDK.application rather than the passed context, and does so before
        // super.create runs.
        PlayGamesSdk.initialize(MSDK.application)
        return super.create(context)
    }

    override fun buildAuthHandler(
        platformType: Int,
        activity: Activity,
        activityResultCaller: ActivityResultCaller,
    ): LoginAuthHandler = PlayGamesAuthHandler(activity)
}
