package com.ixtefen.example

import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSessionToken
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.ixtefen.stubs.server.StubServer
import com.twitter.sdk.android.core.internal.TwitterApi
import com.unity3d.player.UnityPlayer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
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
 * activity, a callback prints what it receives; a Kotlin object's or a class's own methods run
 * on its instance (a class built with the activity, or with no arguments), a companion's on the
 * companion; an argument for a class with a one-Int constructor builds it (LoginParams), and a
 * model or list parameter takes JSON.
 *
 * The device has Play services and a browser with custom tabs: a page it opens is fetched from
 * the server stand-in, which signs in whoever asks, and the redirect back to the app reaches the
 * screen that accepts it. The screens the SDK starts are run, and each one's result goes back to
 * the screen below it; the screens of other apps (Facebook, Google) are only printed.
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
@Config(sdk = [35], shadows = [PlayServicesPresent::class], instrumentedPackages = ["com.google.android.gms.common"])
class ExampleHost {

    private val instances = mutableMapOf<Class<*>, Any>()
    private lateinit var activity: Activity
    private val screens = mutableListOf<ActivityController<out Activity>>()

    @Test
    fun run() {
        startProviders()
        val server = StubServer(appKey = MetaDataProvider.getAppKey()).start()
        MSDK.setConfigs(MSDK.getConfigs().newBuilder().overrideHost(server.url).build())
        System.setProperty(TwitterApi.HOST_PROPERTY, server.url)
        installBrowser()
        activity = Robolectric.buildActivity(Activity::class.java).setup().also { screens += it }.get()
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
     * and the screens the SDK starts, which are started and driven until they close.
     */
    private fun settle() {
        var quiet = 0
        var waited = 0
        while (quiet < 20 && waited < 600) {
            val busy = shadowOf(Looper.getMainLooper()).run { val before = isIdle; idle(); !before } or
                startNextActivity() or returnResult()
            // a screen of the SDK still open is a flow still going (at most the 30 s of waited)
            quiet = if (busy || screens.size > 1) 0 else quiet + 1
            Thread.sleep(50)
            waited++
        }
    }

    private fun startNextActivity(): Boolean {
        val intent: Intent = shadowOf(activity.application).nextStartedActivity ?: return false
        val url = intent.data?.toString().orEmpty()
        if (intent.component == null && url.startsWith("http")) {
            println("browser: $url")
            browse(url)?.let { deliverDeepLink(it) }
            return true
        }
        val component = intent.component?.takeIf { it.packageName == activity.packageName && it.className.startsWith("com.ixtefen.") }
            ?: return run { println("started: $intent"); true }
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(component.className) as Class<Activity>
        println("screen: ${activityClass.simpleName}")
        screens += Robolectric.buildActivity(activityClass, intent).setup()
        return true
    }

    /**
     * A finished screen is closed and its result goes to the screen below it.
     */
    private fun returnResult(): Boolean {
        val finished = screens.drop(1).lastOrNull { it.get().isFinishing } ?: return false
        val below = screens[screens.indexOf(finished) - 1].get()
        val child = shadowOf(finished.get())
        runCatching { shadowOf(below).receiveResult(finished.intent, child.resultCode, child.resultIntent) }
        finished.pause().stop().destroy()
        screens -= finished
        return true
    }

    /**
     * A link back to the app goes to the running screen that accepts it (as a new intent).
     */
    private fun deliverDeepLink(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
        val target = activity.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
        val screen = screens.lastOrNull { it.get().javaClass.name == target } ?: return println("no screen for $url")
        println("back to app: $url")
        screen.newIntent(intent)
    }

    private fun invoke(call: String): Any? {
        val name = call.substringBefore('(').trim()
        val args = parseArguments(call.substringAfter('(', "").substringBeforeLast(')', ""))
        val methodName = name.substringAfterLast('.')
        val named = findClass(name.substringBeforeLast('.'))
        val clazz = listOfNotNull(named, named.declaredClasses.firstOrNull { it.simpleName == "Companion" })
            .firstOrNull { type -> type.methods.any { it.name == methodName && it.userParameters().size == args.size } }
            ?: throw IllegalArgumentException("no method $methodName of ${named.name} with ${args.size} arguments")
        val method = clazz.methods.first { it.name == methodName && it.userParameters().size == args.size }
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
            ?: clazz.declaringClass?.declaredFields?.firstOrNull { it.type == clazz && Modifier.isStatic(it.modifiers) }?.get(null)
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
            else -> type.constructors
                .firstOrNull { it.parameterCount == 1 && it.parameterTypes[0] == Int::class.javaPrimitiveType }
                ?.newInstance(text.toInt())
                ?: throw IllegalArgumentException("cannot pass \"$text\" as ${type.simpleName}")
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

/**
 * Starts the app's content providers from its manifest, as Android does when the app starts.
 */
fun startProviders() {
    val context = org.robolectric.RuntimeEnvironment.getApplication()
    context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty().forEach {
        @Suppress("UNCHECKED_CAST")
        Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
    }
}

/**
 * Puts a browser with custom tabs on the device: a package taking web links, with a custom tabs
 * service that opens sessions.
 */
fun installBrowser() {
    val context = org.robolectric.RuntimeEnvironment.getApplication()
    val packageManager = shadowOf(context.packageManager)
    val browser = ComponentName("com.example.browser", "com.example.browser.Browser")
    packageManager.addActivityIfNotPresent(browser)
    packageManager.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addCategory(Intent.CATEGORY_BROWSABLE)
        addDataScheme("http")
        addDataScheme("https")
    })
    val tabs = ComponentName("com.example.browser", "com.example.browser.Tabs")
    packageManager.addServiceIfNotPresent(tabs)
    packageManager.addIntentFilterForService(tabs, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
    val binder = Robolectric.setupService(Tabs::class.java).onBind(Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
    shadowOf(context).setComponentNameAndServiceForBindService(tabs, binder)
}

/**
 * What the browser ends on when it opens the page: the link back to an app that a page
 * redirects to (null when the page shows instead).
 */
fun browse(url: String): String? {
    val client = OkHttpClient.Builder().followRedirects(false).build()
    var next = url
    repeat(5) {
        val location = client.newCall(Request.Builder().url(next).build()).execute().use { it.header("Location") } ?: return null
        if (!location.startsWith("http")) return location
        next = location
    }
    return null
}

class Tabs : CustomTabsService() {
    override fun warmup(flags: Long) = true
    override fun newSession(sessionToken: CustomTabsSessionToken) = true
    override fun mayLaunchUrl(sessionToken: CustomTabsSessionToken, url: Uri?, extras: Bundle?, otherLikelyBundles: MutableList<Bundle>?) = true
    override fun extraCommand(commandName: String, args: Bundle?): Bundle? = null
    override fun updateVisuals(sessionToken: CustomTabsSessionToken, bundle: Bundle?) = true
    override fun requestPostMessageChannel(sessionToken: CustomTabsSessionToken, postMessageOrigin: Uri) = false
    override fun postMessage(sessionToken: CustomTabsSessionToken, message: String, extras: Bundle?) = RESULT_FAILURE_DISALLOWED
    override fun validateRelationship(sessionToken: CustomTabsSessionToken, relation: Int, origin: Uri, extras: Bundle?) = false
    override fun receiveFile(sessionToken: CustomTabsSessionToken, uri: Uri, purpose: Int, extras: Bundle?) = false
}

/**
 * A device with Google Play services: their availability check answers SUCCESS.
 */
@Implements(GoogleApiAvailability::class)
class PlayServicesPresent {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
}
