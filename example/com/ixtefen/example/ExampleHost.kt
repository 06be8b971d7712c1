package com.ixtefen.example

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.startup.InitializationProvider
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.ixtefen.stubs.server.StubServer
import com.unity3d.player.UnityPlayer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy
import kotlin.system.exitProcess

/**
 * The example host: boots the SDK the way Android starts an app, under Robolectric, with the
 * server stand-in behind overrideHost and a game activity for the Unity stand-in; then runs the
 * calls of its command line the way Unity's AndroidJavaClass.CallStatic does, each as
 * `Class.method(arg, ...)`, separated by ";". A class is named in full or below
 * com.ixtefen.gmsdkunity.features or com.ixtefen.sdk.android. An activity parameter gets the game
 * activity, a callback prints what it receives, a model or list parameter takes JSON; a Kotlin
 * object's or a class's own methods run on its instance (a class built with the activity, or with
 * no arguments).
 *
 *   mvn -B -q test-compile exec:exec -Dcalls="MSDK.getGOPDeviceID(); MSDK.getGOPDeviceID()"
 */
fun main(args: Array<String>) {
    System.setProperty(CALLS, args.joinToString(" "))
    val result = JUnitCore.runClasses(ExampleHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

private const val CALLS = "example.host.calls"

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ExampleHost {

    private val instances = mutableMapOf<Class<*>, Any>()
    private lateinit var activity: Activity

    @Test
    fun run() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val server = StubServer(appKey = MetaDataProvider.getAppKey()).start()
        MSDK.setConfigs(MSDK.getConfigs().newBuilder().overrideHost(server.url).build())
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
        println("started: SDK ${MSDK.versionName}, server stand-in at ${server.url}")

        splitCalls(System.getProperty(CALLS).orEmpty()).forEach { call ->
            println("> $call")
            runCatching { invoke(call) }
                .onSuccess { if (it != Unit && it != null) println("= $it") }
                .onFailure { println("! ${(it.cause ?: it)}") }
            settle()
        }
        server.stop()
    }

    /**
     * Runs the main looper until nothing more happens for a while: callbacks, coroutines on Main,
     * and the screens the SDK starts, which are started and driven.
     */
    private fun settle() {
        var quiet = 0
        var waited = 0
        while (quiet < 20 && waited < 600) {
            val busy = shadowOf(Looper.getMainLooper()).run { val before = isIdle; idle(); !before } or startNextActivity()
            quiet = if (busy) 0 else quiet + 1
            Thread.sleep(50)
            waited++
        }
    }

    private fun startNextActivity(): Boolean {
        val intent: Intent = shadowOf(activity).nextStartedActivityForResult?.intent
            ?: shadowOf(activity.application).nextStartedActivity
            ?: return false
        val component = intent.component ?: return run { println("started: $intent"); true }
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(component.className) as Class<Activity>
        println("screen: ${activityClass.simpleName}")
        Robolectric.buildActivity(activityClass, intent).setup()
        return true
    }

    private fun invoke(call: String): Any? {
        val name = call.substringBefore('(').trim()
        val args = parseArguments(call.substringAfter('(', "").substringBeforeLast(')', ""))
        val clazz = findClass(name.substringBeforeLast('.'))
        val methodName = name.substringAfterLast('.')
        val method = clazz.methods.firstOrNull { it.name == methodName && it.userParameters().size == args.size }
            ?: throw IllegalArgumentException("no method $methodName of ${clazz.name} with ${args.size} arguments")
        var next = 0
        val values = method.parameterTypes.map { type ->
            when {
                Activity::class.java.isAssignableFrom(type) -> activity
                isCallback(type) -> printingCallback(type)
                else -> convert(args[next++], type)
            }
        }
        val target = if (Modifier.isStatic(method.modifiers)) null else instanceOf(clazz)
        return method.invoke(target, *values.toTypedArray())
    }

    private fun Method.userParameters() =
        parameterTypes.filterNot { Activity::class.java.isAssignableFrom(it) || isCallback(it) }

    private fun isCallback(type: Class<*>) = type.isInterface && type.`package`?.name?.startsWith("java.") != true

    private fun printingCallback(type: Class<*>): Any = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
        when (method.name) {
            "toString" -> "callback"
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args?.get(0)
            else -> {
                println("callback ${method.name}: ${args.orEmpty().joinToString()}")
                if (method.returnType == Boolean::class.javaPrimitiveType) false else null
            }
        }
    }

    private fun instanceOf(clazz: Class<*>): Any = instances.getOrPut(clazz) {
        clazz.declaredFields.firstOrNull { it.name == "INSTANCE" && Modifier.isStatic(it.modifiers) }?.get(null)
            ?: clazz.constructors.firstOrNull { it.parameterCount == 1 && it.parameterTypes[0].isAssignableFrom(activity.javaClass) }
                ?.newInstance(activity)
            ?: clazz.getConstructor().newInstance()
    }

    private fun findClass(name: String): Class<*> =
        listOf(name, "com.ixtefen.gmsdkunity.features.$name", "com.ixtefen.sdk.android.$name")
            .firstNotNullOfOrNull { runCatching { Class.forName(it) }.getOrNull() }
            ?: throw ClassNotFoundException(name)

    private fun convert(text: String, type: Class<*>): Any? = when (type) {
        String::class.java -> text
        Int::class.javaPrimitiveType, Int::class.javaObjectType -> text.toInt()
        Long::class.javaPrimitiveType, Long::class.javaObjectType -> text.toLong()
        Float::class.javaPrimitiveType, Float::class.javaObjectType -> text.toFloat()
        Double::class.javaPrimitiveType, Double::class.javaObjectType -> text.toDouble()
        Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> text.toBooleanStrict()
        java.util.Locale::class.java -> java.util.Locale.forLanguageTag(text.replace('_', '-'))
        else -> when {
            text == "null" -> null
            // a model or a list, as JSON
            text.startsWith("{") || text.startsWith("[") -> com.google.gson.Gson().fromJson(text, type)
            else -> throw IllegalArgumentException("cannot pass \"$text\" as ${type.simpleName}")
        }
    }

    private fun splitCalls(text: String): List<String> = split(text, ';').filter { it.isNotBlank() }.map { it.trim() }

    private fun parseArguments(text: String): List<String> =
        if (text.isBlank()) emptyList() else split(text, ',').map { it.trim().removeSurrounding("\"") }

    /**
     * Splits on the separator outside double quotes and JSON braces or brackets.
     */
    private fun split(text: String, separator: Char): List<String> {
        val parts = mutableListOf(StringBuilder())
        var quoted = false
        var depth = 0
        text.forEach { c ->
            when {
                c == '"' -> { quoted = !quoted; parts.last().append(c) }
                c == separator && !quoted && depth == 0 -> parts += StringBuilder()
                else -> {
                    if (!quoted && c in "{[") depth++ else if (!quoted && c in "}]") depth--
                    parts.last().append(c)
                }
            }
        }
        return parts.map { it.toString() }
    }
}
