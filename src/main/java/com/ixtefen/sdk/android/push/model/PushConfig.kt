package com.ixtefen.sdk.android.push.model

import com.ixtefen.sdk.android.model.ImageResource

/**
 * How push works: the platform tokens are registered with, and the logos of the notifications
 * (null: the app's icon as large logo, the default small icon).
 */
class PushConfig private constructor(
    val platform: Platform,
    val largeLogo: ImageResource?,
    val smallLogo: ImageResource?
) {
    /**
     * type is the value PushDataStorage stores.
     */
    enum class Platform(val type: Int) {
        FIREBASE(0),
        BEEPOST(1)
    }

    class Builder {
        fun build() = PushConfig(Platform.FIREBASE, null, null)
    }
}
