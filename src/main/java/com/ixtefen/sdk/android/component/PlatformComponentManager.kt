/*
 * Holds platform components, whether registered directly or started lazily through
 * LazyInitializerManager, and looks them up by type and platform. Each lookup first starts any
 * matching lazy initializer that has no instance in the set yet, then filters the set by class.
 */
package com.ixtefen.sdk.android.component

import java.util.concurrent.CopyOnWriteArraySet
import kotlin.reflect.KClass

object PlatformComponentManager {
    private val components = CopyOnWriteArraySet<PlatformComponent>()

    fun register(component: PlatformComponent) {
        components.add(component)
    }

    fun <T : PlatformComponent> getComponent(componentClass: KClass<T>): T? {
        LazyInitializerManager.findInitializer(componentClass.java)?.let {
            // Startup is skipped when a component of the initializer's class is already present,
            // such as one passed to register.
            if (components.none { component -> it.isInstance(component) }) {
                components.add(LazyInitializerManager.lazilyInitialize(it))
            }
        }
        return components.asSequence().filterIsInstance(componentClass.java).firstOrNull()
    }

    fun <T : PlatformComponent> getComponents(componentClass: KClass<T>): Sequence<T> {
        // forEach forces every missing initializer to run now, before the returned lazy sequence
        // is read.
        LazyInitializerManager.findInitializers(componentClass.java)
            .filter { initializer -> components.none { initializer.isInstance(it) } }
            .map { LazyInitializerManager.lazilyInitialize(it) }
            .forEach { components.add(it) }
        return components.asSequence().filterIsInstance(componentClass.java)
    }

    fun <T : PlatformComponent> getComponents(
        platformType: Int,
        componentClass: KClass<T>
    ): Sequence<T> {
        return getComponents(componentClass).filter { it.match(platformType) }
    }
}
