package com.ixtefen.sdk.android.component

import android.app.Activity
import kotlin.reflect.KClass

/**
 * Platform component that also lists the activities receiving its deeplinks.
 */
interface DeeplinkComponent : PlatformComponent {

    /**
     * Activities that receive deeplinks for this component.
     */
    val deeplinkReceivers: Set<KClass<out Activity>>
}
