/*
 * Keeps the App Startup initializer classes that the manifest marks for lazy startup, and runs
 * them on demand. discover must run first to fill the set. The find methods then pick initializers
 * whose class is itself a subtype of the requested component type, and lazilyInitialize hands them
 * to AppInitializer.
 */
package com.ixtefen.sdk.android.component

import android.content.Context
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.startup.Initializer
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.R
import com.ixtefen.sdk.android.utils.PackageManagerUtils
import java.util.concurrent.CopyOnWriteArraySet

internal object LazyInitializerManager {
    private val initializerClasses = CopyOnWriteArraySet<Class<out Initializer<*>>>()

    // Collects initializers whose startup provider meta-data marks them as lazily started.
    fun discover(context: Context) {
        val providerInfo =
            PackageManagerUtils.getProviderInfo(InitializationProvider::class.java.name)
        val metadata = providerInfo?.metaData
        val startupLazily = context.getString(R.string.msdk_startup_lazily)
        if (metadata != null) {
            // A key naming an absent class is skipped, and the keys after it are still read.
            for (key in metadata.keySet()) {
                try {
                    val value = metadata.getString(key, null)
                    // Only entries whose meta-data value equals the msdk_startup_lazily string are
                    // kept, and each such key is read as a class name.
                    if (startupLazily == value) {
                        val clazz = Class.forName(key)
                        if (Initializer::class.java.isAssignableFrom(clazz)) {
                            @Suppress("UNCHECKED_CAST")
                            initializerClasses.add(clazz as Class<Initializer<*>>)
                        }
                    }
                } catch (_: ClassNotFoundException) {
                }
            }
        }
    }

    fun <T> findInitializer(type: Class<T>): Class<Initializer<T>>? {
        // Returns the first match in insertion order, or null when discover found none or was
        // never called.
        @Suppress("UNCHECKED_CAST")
        return initializerClasses.find { type.isAssignableFrom(it) }
                as Class<Initializer<T>>?
    }

    fun <T> findInitializers(type: Class<T>): Sequence<Class<Initializer<T>>> {
        // The sequence is lazy and iterates over a snapshot of the set taken when it is consumed.
        @Suppress("UNCHECKED_CAST")
        return initializerClasses.asSequence()
            .filter { type.isAssignableFrom(it) }
            .map { it as Class<Initializer<T>> }
    }

    fun <T> lazilyInitialize(initializer: Class<Initializer<T>>): T {
        // AppInitializer caches the components it has initialized, so repeated calls for one class
        // return the same instance.
        return AppInitializer.getInstance(MSDK.application).initializeComponent(initializer)
    }
}
