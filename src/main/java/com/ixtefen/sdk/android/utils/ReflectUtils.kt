package com.ixtefen.sdk.android.utils

/**
 * Calls into classes that may be absent from the app, by name. Failures throw.
 */
object ReflectUtils {

    fun getClass(name: String): Class<*> = Class.forName(name)

    fun callStaticMethod(clazz: Class<*>, methodName: String): Any? =
        clazz.getMethod(methodName).invoke(null)

    /**
     * Calls the public method of this name whose parameter types are the map's keys, in order,
     * with the map's values.
     */
    fun callMethod(
        target: Any,
        methodName: String,
        parameterTypeToArg: Map<Class<*>, Any?> = emptyMap()
    ): Any? = target.javaClass
        .getMethod(methodName, *parameterTypeToArg.keys.map { it.primitive() }.toTypedArray())
        .invoke(target, *parameterTypeToArg.values.toTypedArray())

    fun newInstance(clazz: Class<*>, parameterTypeToArg: Map<Class<*>, Any?>): Any? =
        clazz.getConstructor(*parameterTypeToArg.keys.map { it.primitive() }.toTypedArray())
            .newInstance(*parameterTypeToArg.values.toTypedArray())

    /**
     * Kotlin's Int::class.java is already the primitive int; a boxed type given from Java maps to
     * its primitive too, so both find `f(int)`.
     */
    private fun Class<*>.primitive(): Class<*> = kotlin.javaPrimitiveType ?: this
}
