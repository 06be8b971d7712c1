/*
 * Base for platform components that App Startup can build. Each subclass is its own initializer,
 * and platform matching checks its supportPlatformTypes.
 */
package com.ixtefen.sdk.android.component

import android.content.Context
import androidx.startup.Initializer

abstract class BasePlatformComponent : Initializer<PlatformComponent>, PlatformComponent {

    /**
     * Platform types supported by this component.
     */
    abstract val supportPlatformTypes: IntArray

    override fun match(platformType: Int): Boolean {
        return supportPlatformTypes.contains(platformType)
    }

    /**
     * App Startup's result is this instance, so the initializer and the component are the same
     * object.
     */
    final override fun create(context: Context): PlatformComponent {
        return this
    }

    final override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }

    /**
     * Two components are equal when they have the same concrete class and the same platform types
     * by content, so a set keeps only one of each such pair.
     */
    final override fun equals(other: Any?): Boolean {
        if (other !is BasePlatformComponent) return false
        return javaClass == other.javaClass
                && supportPlatformTypes.contentEquals(other.supportPlatformTypes)
    }

    final override fun hashCode(): Int {
        return javaClass.hashCode() * 31 + supportPlatformTypes.contentHashCode()
    }
}
