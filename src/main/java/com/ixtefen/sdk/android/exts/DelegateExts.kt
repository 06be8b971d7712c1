package com.ixtefen.sdk.android.exts

import java.lang.reflect.Proxy

/**
 * An implementation of the interface T whose every method does nothing, for `by` delegation of
 * the methods a class leaves alone.
 */
inline fun <reified T : Any> noOpDelegate(): T {
    val javaClass = T::class.java
    return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(javaClass)) { _, _, _ -> null } as T
}
