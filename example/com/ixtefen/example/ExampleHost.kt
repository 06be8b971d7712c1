package com.ixtefen.example

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSessionToken
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.facebook.internal.NativeProtocol
import com.facebook.login.LoginClient
import com.facebook.login.LoginFragment
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.internal.GetServiceRequest
import com.google.android.gms.common.internal.IGmsCallbacks
import com.google.android.gms.common.internal.IGmsServiceBroker
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.ixtefen.gmsdkunity.features.WebViewFeature
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.R
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKThreadPools
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginSession
import com.ixtefen.sdk.android.login.storage.LoginSharedPref
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.push.LocalNotificationManager.LocalNotificationStrategy
import com.ixtefen.sdk.android.push.model.MessageNotification
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.model.ShareImageContent
import com.ixtefen.sdk.android.share.model.ShareTextContent
import com.ixtefen.sdk.android.share.model.ShareVideoContent
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.ixtefen.stubs.server.StubServer
import com.twitter.sdk.android.core.internal.TwitterApi
import com.unity3d.player.UnityPlayer
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ThreadPoolExecutor
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The example host: boots the SDK the way Android starts an app, under Robolectric, with the
 * server stand-in behind overrideHost and a game activity for the Unity stand-in; then runs the
 * calls of its command line the way Unity's AndroidJavaClass.CallStatic does, each as
 * `Class.method(arg, ...)`, separated by ";". A class is named in full or below
 * com.ixtefen.gmsdkunity.features, com.ixtefen.sdk.android or com.ixtefen.example ([Host]). An
 * activity parameter gets the game activity, a callback prints what it receives (an SDK object
 * without a text of its own as its fields); a Kotlin object's or a class's own methods run on its
 * instance (a class built with the activity and printing callbacks, or with no arguments), a
 * companion's on the companion; a suspend method runs in a coroutine that the host waits for,
 * printing its value. A list is given as `a|b`, or as `last` for the data the last callback
 * received (a String... likewise, "" for none), a byte[] as the file at that path, a ShareContent
 * as "text|link" or as JSON naming its class (an image or video inside too:
 * `{"FacebookShareImageContent":{"images":[{"ShareImageFileContent":{"filePath":"/a.png"}}]}}`);
 * an argument for a class with a one-Int constructor builds it (LoginParams), a LoginSession is
 * "saved" (the saved login's), and a model or list parameter takes JSON. A RemoteMessage is given
 * as its data ("gcm.n.e=1&gcm.n.title=Hi&gcm.n.body=Hello", as Firebase delivers it), a
 * MessageNotification as "title|message" (the n-th one's id is then "#n"), a
 * LocalNotificationStrategy as its three switches ("true|false|true"), an enum by name.
 *
 * The device has Play services and a browser with custom tabs: a page it opens is fetched from
 * the server stand-in, which signs in whoever asks, and the redirect back to the app reaches the
 * screen that accepts it; a page it cannot load is printed. The screens the SDK starts are run,
 * each one's result goes back to the screen below it, and the page each of their web views loads
 * is fetched from the stand-in likewise, the redirect it makes going to the view's client. The
 * screens of other apps (Facebook, Google, Twitter's and Instagram's apps, the share sheet) are
 * only printed, with what they are given, and answer when a call of [Host] says so. The user
 * allows what a permission screen asks; Play services' sign-in service signs out whoever asks.
 * After each call the host prints what changed: alarms, notifications shown, the stand-in's state.
 *
 *   mvn -B -q test-compile exec:exec -Dcalls="MSDK.getGOPDeviceID(); MSDK.getGOPDeviceID()"
 *   mvn -B -q test-compile exec:exec -Dcalls="login.ui.LoginProxyActivity.login(11); login.ActiveTokenKt.getActiveToken()"
 *   mvn -B -q test-compile exec:exec -Dcalls="TwitterShare.shareLinkToTwitter(Hi, https://example.com, true, game); Host.shareDialog(); Host.send()"
 */
fun main(args: Array<String>) {
    System.setProperty(CALLS, args.joinToString(" "))
    val result = JUnitCore.runClasses(ExampleHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

private const val CALLS = "example.host.calls"

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [PlayServicesPresent::class], instrumentedPackages = ["com.google.android.gms.common.GoogleApiAvailability"])
class ExampleHost {

    private val instances = mutableMapOf<Class<*>, Any>()
    private val builtNotifications = mutableListOf<MessageNotification>()
    private lateinit var activity: Activity
    private var last: Any? = null
    private val screens = mutableListOf<ActivityController<out Activity>>()
    /** The coroutine a suspend method of the last call runs in. */
    private var running: Job? = null
    /** The page each web view of the SDK's screens was last given. */
    private val pages = WeakHashMap<WebView, String>()

    @Test
    fun run() {
        startProviders()
        // the manifest's normal permissions, which Android grants at install
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE)
        val server = StubServer(appKey = MetaDataProvider.getAppKey(), pushAppKey = MetaDataProvider.pushAppKey).start()
        MSDK.setConfigs(MSDK.getConfigs().newBuilder().overrideHost(server.url).build())
        System.setProperty(TwitterApi.HOST_PROPERTY, server.url)
        installBrowser()
        installPlayServices()
        activity = Robolectric.buildActivity(Activity::class.java).setup().also { screens += it }.get()
        UnityPlayer.currentActivity = activity
        Host.activity = activity
        Host.online(true)
        println("started: SDK ${MSDK.versionName}, server stand-in at ${server.url}")

        var state = deviceState(server)
        splitCalls(System.getProperty(CALLS).orEmpty()).forEach { call ->
            println("> $call")
            runCatching { invoke(call) }
                .onSuccess { if (it != Unit && it != null) println("= $it") }
                .onFailure { println("! ${(it.cause ?: it)}") }
            settle()
            deviceState(server).also { now -> now.forEach { (name, value) -> if (state[name] != value) println("$name: $value") } }.also { state = it }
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
                startNextActivity() or returnResult() or loadPages() or ((MSDKThreadPools.default as ThreadPoolExecutor).activeCount > 0)
            // a screen of the SDK still open is a flow still going (at most the 30 s of waited),
            // unless it waits on the user (another app's screen, the share dialog)
            quiet = if (busy || ((screens.size > 1 || running?.isActive == true) && !Host.waitsOnUser())) 0 else quiet + 1
            Thread.sleep(50)
            waited++
        }
    }

    private fun startNextActivity(): Boolean {
        val intent: Intent = shadowOf(activity.application).nextStartedActivity ?: return false
        val url = intent.data?.toString().orEmpty()
        if (intent.component == null && url.startsWith("http")) {
            println("browser: $url")
            runCatching { browse(url) }.onFailure { println("browser: cannot load $url: $it") }.getOrNull()?.let { deliverDeepLink(it) }
            return true
        }
        // the SDK's screens, and the one where Facebook's library reports what it cannot show
        val component = intent.component?.takeIf { it.packageName == activity.packageName &&
            (it.className.startsWith("com.ixtefen.") || intent.action == FacebookActivity.PASS_THROUGH_CANCEL_ACTION) }
            ?: return run {
                println("started: ${describe(intent)}")
                // the SDK's screen waits for its answer (Host.answer, Host.facebook)
                if (screens.size > 1) Host.waitingOnApp = screens.last().get() to intent
                true
            }
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(component.className) as Class<Activity>
        println("screen: ${activityClass.simpleName}")
        val started = Robolectric.buildActivity(activityClass, intent).setup().also { screens += it }.get()
        shadowOf(started).lastRequestedPermission?.run {
            println("permission asked: ${requestedPermissions.joinToString()}: allowed")
            shadowOf(started.application).grantPermissions(*requestedPermissions)
            started.onRequestPermissionsResult(requestCode, requestedPermissions, IntArray(requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        return true
    }

    /**
     * The browser engine's part for the web views of the screens the SDK starts: the page a view
     * loads is fetched from the server stand-in, and the redirect it makes goes to the view's client.
     */
    private fun loadPages(): Boolean = screens.drop(1).flatMap { webViews(it.get().window.decorView) }.any { view ->
        val url = shadowOf(view).lastLoadedUrl?.takeIf { it != pages[view] } ?: return@any false
        pages[view] = url
        println("page: $url")
        runCatching { browse(url) }.onFailure { println("page cannot load: $it") }.getOrNull()?.let {
            println("page redirects: $it")
            @Suppress("DEPRECATION")
            view.webViewClient.shouldOverrideUrlLoading(view, it)
        }
        true
    }

    private fun webViews(view: View): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun deviceState(server: StubServer): Map<String, String> = mapOf(
        "alarms" to shadowOf(activity.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .map { "notification ${shadowOf(it.operation).requestCode} at ${it.triggerAtMs / 1000}" }.toString(),
        "notifications" to activity.getSystemService(NotificationManager::class.java)!!.activeNotifications
            .map { "${it.id}: ${it.notification.extras.getString(Notification.EXTRA_TITLE)}, ${it.notification.extras.getString(Notification.EXTRA_TEXT)}" }.toString(),
    ) + server.state.map { (name, value) -> "server $name" to value.toString() }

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
        val missing = IllegalArgumentException("no method $methodName of ${named.name} with ${args.size} arguments")
        // the method taking these arguments, or a Kotlin one with the rest left to their defaults
        val (clazz, method) = listOfNotNull(named, named.declaredClasses.firstOrNull { it.simpleName == "Companion" })
            .flatMap { type -> type.methods.filter { it.name == methodName && it.userParameters().size >= args.size }.map { type to it } }
            .minByOrNull { it.second.userParameters().size } ?: throw missing
        var next = 0
        var defaults = 0
        val values = method.parameterTypes.filter { it != Continuation::class.java }.mapIndexed { i, type ->
            when {
                Activity::class.java.isAssignableFrom(type) -> activity
                isCallback(type) -> printingCallback(type)
                next == args.size -> { defaults = defaults or (1 shl i); if (type.isPrimitive) java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0) else null }
                else -> convert(args[next++], type)
            }
        }
        val target = if (Modifier.isStatic(method.modifiers)) null else instanceOf(clazz)
        // with arguments left out, Kotlin's static name$default: the receiver first, the mask of those left out last
        val withDefaults = if (defaults == 0) null else runCatching {
            clazz.getMethod("$methodName\$default", *listOfNotNull(clazz.takeIf { target != null }).toTypedArray(), *method.parameterTypes, Int::class.javaPrimitiveType, Any::class.java)
        }.getOrNull() ?: throw missing
        fun call(vararg continuation: Any): Any? =
            if (withDefaults == null) method.invoke(target, *values.toTypedArray(), *continuation)
            else withDefaults.invoke(null, *listOfNotNull(target).toTypedArray(), *values.toTypedArray(), *continuation, defaults, null)
        if (method.parameterTypes.lastOrNull() == Continuation::class.java) {
            // a suspend method: run in a coroutine, which settle() waits for, its value printed
            running = CoroutineScope(Dispatchers.Unconfined).launch {
                runCatching { suspendCoroutineUninterceptedOrReturn<Any?> { call(it) } }
                    .onSuccess { println("= ${show(it)}") }.onFailure { println("! ${(it as? InvocationTargetException)?.cause ?: it}") }
            }
            return null
        }
        return call()
    }

    private fun Method.userParameters() =
        parameterTypes.filterNot { Activity::class.java.isAssignableFrom(it) || isCallback(it) }

    private fun isCallback(type: Class<*>) = type.isInterface && type.`package`?.name?.startsWith("java.") != true &&
        !Parcelable::class.java.isAssignableFrom(type)

    private fun printingCallback(type: Class<*>): Any = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
        when (method.name) {
            "toString" -> "callback"
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args?.get(0)
            else -> {
                println("callback ${method.name}: ${args.orEmpty().joinToString { show(it) }}")
                (args?.firstOrNull() as? Result.Success<*>)?.let { last = it.data }
                if (method.returnType == Boolean::class.javaPrimitiveType) false else null
            }
        }
    }

    /**
     * A value as printed: its own text, or for an SDK object without one, its fields.
     */
    private fun show(value: Any?): String =
        if (value != null && value.javaClass.name.startsWith("com.ixtefen.") && value.javaClass.getMethod("toString").declaringClass == Any::class.java)
            runCatching { "${value.javaClass.simpleName}${Gson().toJson(value)}" }.getOrDefault(value.toString())
        else value.toString()

    private fun instanceOf(clazz: Class<*>): Any = instances.getOrPut(clazz) {
        clazz.declaredFields.firstOrNull { it.name == "INSTANCE" && Modifier.isStatic(it.modifiers) }?.get(null)
            ?: clazz.declaringClass?.declaredFields?.firstOrNull { it.type == clazz && Modifier.isStatic(it.modifiers) }?.get(null)
            // the constructor taking the most of the activity and callbacks (none at least)
            ?: clazz.constructors.filter { c -> c.parameterTypes.all { it.isAssignableFrom(activity.javaClass) || isCallback(it) } }
                .maxBy { it.parameterCount }
                .let { c -> c.newInstance(*c.parameterTypes.map { if (it.isAssignableFrom(activity.javaClass)) activity else printingCallback(it) }.toTypedArray()) }
    }

    private fun findClass(name: String): Class<*> =
        listOf(name, "com.ixtefen.gmsdkunity.features.$name", "com.ixtefen.sdk.android.$name", "com.ixtefen.example.$name")
            .firstNotNullOfOrNull { runCatching { Class.forName(it) }.getOrNull() }
            ?: throw ClassNotFoundException(name)

    private fun convert(text: String, type: Class<*>): Any? = when (type) {
        String::class.java -> text
        Int::class.javaPrimitiveType, Int::class.javaObjectType -> if (text.startsWith("#")) builtNotifications[text.drop(1).toInt() - 1].id else text.toInt()
        Long::class.javaPrimitiveType, Long::class.javaObjectType -> text.toLong()
        Float::class.javaPrimitiveType, Float::class.javaObjectType -> text.toFloat()
        Double::class.javaPrimitiveType, Double::class.javaObjectType -> text.toDouble()
        Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> text.toBooleanStrict()
        java.util.Locale::class.java -> java.util.Locale.forLanguageTag(text.replace('_', '-'))
        LoginSession::class.java -> LoginSharedPref.build().getToken().let { LoginSession(it, it?.openId) }
        RemoteMessage::class.java -> RemoteMessage(Bundle().apply { StubServer.parseParameters(text).forEach { (k, v) -> putString(k, v) } })
        MessageNotification::class.java -> text.split('|').let { MessageNotification.Builder().setTitle(it[0]).setMessage(it.getOrElse(1) { "" }).build() }.also { builtNotifications += it }
        LocalNotificationStrategy::class.java -> text.split('|').map { it.toBooleanStrict() }.let {
            LocalNotificationStrategy.Builder().requestNotificationPermission(it[0]).requestExactSchedulingPermission(it[1]).fallbackToInexactMode(it[2]).build()
        }
        Array<String>::class.java -> text.split('|').filter { it.isNotEmpty() }.toTypedArray()
        ByteArray::class.java -> if (text == "null") null else File(text).readBytes()
        ShareContent::class.java -> if (text.startsWith("{")) shareContents.fromJson(text, type)
        else text.split('|').let { ShareTextContent.Builder().content(it[0]).link(it.getOrElse(1) { "" }).build() }
        List::class.java -> if (text == "last") last else if (text.startsWith("[")) Gson().fromJson(text, type) else text.split('|')
        else -> if (type.isEnum) type.enumConstants.first { (it as Enum<*>).name == text }
        else if (text == "null") null
        // a model, as JSON
        else if (text.startsWith("{")) Gson().fromJson(text, type)
        else type.constructors
            .firstOrNull { it.parameterCount == 1 && it.parameterTypes[0] == Int::class.javaPrimitiveType }
            ?.newInstance(text.toInt())
            ?: throw IllegalArgumentException("cannot pass \"$text\" as ${type.simpleName}")
    }

    /**
     * Share contents as JSON whose one key names the class (in the share model packages) and whose
     * value is its fields; an image or video inside is given the same way.
     */
    private val shareContents: Gson = GsonBuilder().apply {
        val named = JsonDeserializer<Any> { json, _, context ->
            val (name, fields) = json.asJsonObject.entrySet().single()
            context.deserialize(fields, listOf("", "facebook.", "twitter.", "instagram.")
                .firstNotNullOfOrNull { runCatching { Class.forName("com.ixtefen.sdk.android.share.${it}model.$name") }.getOrNull() }
                ?: throw ClassNotFoundException(name))
        }
        listOf(ShareContent::class.java, ShareImageContent::class.java, ShareVideoContent::class.java).forEach { registerTypeAdapter(it, named) }
    }.create()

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
 * An intent with what it carries: action, type, package, data and extras (an intent inside too).
 */
fun describe(intent: Intent): String {
    val extras = intent.extras?.let { extras -> extras.keySet().sorted().map { key ->
        @Suppress("DEPRECATION")
        val value = extras.get(key)
        "$key=${if (value is Intent) describe(value) else value}"
    } }.orEmpty()
    return listOfNotNull(intent.action, intent.type, intent.`package`, intent.component?.className, intent.dataString)
        .plus(extras).joinToString(", ", "Intent { ", " }")
}

/**
 * Starts the app's content providers from its manifest, as Android does when the app starts.
 */
fun startProviders() {
    val context = org.robolectric.RuntimeEnvironment.getApplication()
    context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty().forEach {
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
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
 * Puts Google Play services' sign-in service on the device: the service that Google's sign-in
 * client binds (its GoogleApiClient) is Play services' broker, which hands out [PlayServicesSignIn].
 * Firebase Messaging's part is Play services' package (a version that takes requests by messenger,
 * holding the permission to send to apps) and its registration service, [PlayServicesRegistration].
 */
fun installPlayServices() {
    val context = org.robolectric.RuntimeEnvironment.getApplication()
    val signIn = Intent("com.google.android.gms.auth.api.signin.service.START").setPackage("com.google.android.gms")
    val broker = object : IGmsServiceBroker.Stub() {
        override fun getService(callbacks: IGmsCallbacks, request: GetServiceRequest?) =
            callbacks.onPostInitComplete(ConnectionResult.SUCCESS, PlayServicesSignIn(), Bundle())
    }
    shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(signIn, ComponentName("com.google.android.gms", "com.google.android.gms.SignInService"), broker)
    shadowOf(context.packageManager).installPackage(PackageInfo().apply {
        packageName = "com.google.android.gms"
        longVersionCode = 232400000
        requestedPermissions = arrayOf("com.google.android.c2dm.permission.SEND")
        requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
    })
    val register = Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gms")
    shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(register, ComponentName("com.google.android.gms", "com.google.android.gms.RegistrationService"), Messenger(PlayServicesRegistration()).binder)
}

/**
 * Play services' registration service, as Firebase Messaging reaches it through
 * play-services-cloud-messaging: a request is message 1 with the app's package ("pkg") and its
 * bundle ("data"), answered to replyTo with the same arg1 and the answer under "data". A token
 * request gets the token this device made for the app instance ("appid") and "sender", the same
 * each time; a topic subscribe ("gcm.topic") is answered with the token it comes with, an
 * unsubscribe ("delete") with "unregistered".
 */
class PlayServicesRegistration : Handler(Looper.getMainLooper()) {
    private val tokens = mutableMapOf<String, String>()

    override fun handleMessage(msg: Message) {
        val request = msg.data.getBundle("data") ?: Bundle.EMPTY
        val pkg = msg.data.getString("pkg")
        val answer = Bundle()
        when {
            request.getString("delete") != null -> answer.putString("unregistered", pkg)
            request.getString("gcm.topic") != null -> answer.putString("registration_id", request.getString("sender"))
            else -> answer.putString("registration_id", tokens.getOrPut("$pkg ${request.getString("appid")} ${request.getString("sender")}") {
                "${request.getString("appid")}:${UUID.randomUUID()}"
            })
        }
        msg.replyTo.send(Message.obtain().apply { arg1 = msg.arg1; data = Bundle().apply { putBundle("data", answer) } })
    }
}

/**
 * Play services' sign-in service (ISignInService): a sign-out (transaction 102, with the client's
 * ISignInCallbacks and its GoogleSignInOptions) is done, and answered on the callbacks' sign-out
 * transaction (102) with Status success.
 */
class PlayServicesSignIn : Binder() {
    init { attachInterface(null, "com.google.android.gms.auth.api.signin.internal.ISignInService") }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 102) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(interfaceDescriptor!!)
        val callbacks = data.readStrongBinder()
        val answer = Parcel.obtain().apply {
            writeInterfaceToken("com.google.android.gms.auth.api.signin.internal.ISignInCallbacks")
            writeInt(1)
            Status.RESULT_SUCCESS.writeToParcel(this, 0)
        }
        val answerReply = Parcel.obtain()
        callbacks.transact(102, answer, answerReply, 0)
        answer.recycle()
        answerReply.recycle()
        reply?.writeNoException()
        return true
    }
}

/**
 * What Facebook's library looks for in Facebook's or Messenger's app (installed): the screen its
 * platform intent opens, and its PlatformProvider's protocol versions. The library takes an app not
 * signed by Facebook only on an emulator running a debug build of the game, which the device becomes.
 */
fun installFacebook(packageName: String) {
    val context = org.robolectric.RuntimeEnvironment.getApplication()
    val packageManager = shadowOf(context.packageManager)
    val platform = ComponentName(packageName, "$packageName.Platform")
    packageManager.addActivityIfNotPresent(platform)
    packageManager.addIntentFilterForActivity(platform, IntentFilter(NativeProtocol.INTENT_ACTION_PLATFORM_ACTIVITY).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    val provider = ProviderInfo().apply {
        authority = "$packageName.provider.PlatformProvider"
        this.packageName = packageName
        name = FacebookPlatformProvider::class.java.name
    }
    packageManager.addOrUpdateProvider(provider)
    Robolectric.buildContentProvider(FacebookPlatformProvider::class.java).create(provider)
    ShadowBuild.setBrand("generic")
    context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
}

/**
 * Facebook's app's PlatformProvider: the protocol versions the app speaks (all Facebook's library knows).
 */
class FacebookPlatformProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        MatrixCursor(arrayOf("version")).apply {
            NativeProtocol::class.java.fields.filter { it.name.startsWith("PROTOCOL_VERSION_") }.forEach { addRow(arrayOf(it.getInt(null))) }
        }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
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
 * A device with Google Play services: their availability check answers SUCCESS (for any version
 * asked).
 */
@Implements(GoogleApiAvailability::class)
class PlayServicesPresent {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS

    @Implementation
    fun isGooglePlayServicesAvailable(context: Context, minApkVersion: Int): Int = ConnectionResult.SUCCESS
}

/**
 * What Unity or the browser engine would do, for the calls of the command line (Robolectric's
 * WebView runs no page): the engine's answers go in through its own hooks on the web view of the
 * given id.
 */
object Host {
    lateinit var activity: Activity

    /** Unity with or without a game activity. */
    fun gameActivity(present: Boolean) {
        UnityPlayer.currentActivity = if (present) activity else null
    }

    /** The page goes to the url: a new history entry, and the load starts. */
    fun navigate(id: Int, url: String) = webView(id).let {
        if (it.copyBackForwardList().size == 0) shadowOf(it).pushEntryToHistory(it.url)
        shadowOf(it).pushEntryToHistory(url)
        it.webViewClient.onPageStarted(it, url, null)
    }

    /** The load has come this far; at 100 it has finished. */
    fun progress(id: Int, percent: Int) = webView(id).let {
        it.webChromeClient?.onProgressChanged(it, percent)
        if (percent == 100) it.webViewClient.onPageFinished(it, it.url)
    }

    fun console(id: Int, level: String, text: String) = webView(id).let {
        it.webChromeClient?.onConsoleMessage(ConsoleMessage(text, it.url, 1, ConsoleMessage.MessageLevel.valueOf(level)))
    }

    /** The value of the script last run in the view. */
    fun scriptValue(id: Int, json: String) = shadowOf(webView(id)).lastEvaluatedJavascriptCallback.onReceiveValue(json)

    /**
     * The page calls a method of an interface it sees, with the arguments separated by "|" (text or
     * true/false); gives the script the view then ran, if any (a reply to the page).
     */
    fun page(id: Int, name: String, method: String, args: String): String? {
        val view = shadowOf(webView(id))
        val before = view.lastEvaluatedJavascript
        val target = view.getJavascriptInterface(name)
        val values = if (args.isEmpty()) emptyList() else args.split('|')
        val function = target.javaClass.methods.first { it.name == method && it.parameterCount == values.size }
        function.apply { isAccessible = true }.invoke(target, *values.mapIndexed { i, value ->
            if (function.parameterTypes[i] == Boolean::class.javaPrimitiveType) value.toBooleanStrict() else value
        }.toTypedArray())
        return view.lastEvaluatedJavascript.takeIf { it != before }
    }

    /** The alarm clock fires the alarms set so far, as when their time comes. */
    fun fireAlarms() = shadowOf(activity.getSystemService(AlarmManager::class.java)).run {
        scheduledAlarms.forEach { fireAlarm(it) }
    }

    /** The device is on a network that reaches the internet, or on none. */
    fun online(present: Boolean) = activity.getSystemService(ConnectivityManager::class.java)!!.let { manager ->
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
            if (present) shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
    }

    /**
     * The game's settings for token checks, in milliseconds: how long a check holds, and how near
     * its expiry a token is refreshed (MSDKConfigs.overrideInspectTokenInterval, overrideRefreshTokenInterval).
     */
    fun tokenIntervals(inspect: Long, refresh: Long) = MSDK.setConfigs(MSDK.getConfigs().newBuilder()
        .overrideInspectTokenInterval(inspect).overrideRefreshTokenInterval(refresh).build())

    /** A guest login's token for this open id is saved where a login saves it, as a login would. */
    fun saveLogin(openId: String) =
        LoginSharedPref.build().saveToken(AuthToken("token-$openId", PlatformType.GUEST).apply { this.openId = openId })

    /** The PNG files in the game's cache, with the size they decode to. */
    fun pngFiles() = activity.cacheDir.listFiles().orEmpty().filter { it.name.endsWith(".png") }
        .map { "${it.name}: ${BitmapFactory.decodeFile(it.path).run { "${width}x$height" }}" }

    /** The SDK screen that waits on another app's screen, with the intent that started that screen. */
    internal var waitingOnApp: Pair<Activity, Intent>? = null

    internal fun waitsOnUser() = waitingOnApp != null || shareDialog() != null

    /**
     * An app (Twitter's "com.twitter.android", Instagram's "com.instagram.android", Facebook's
     * "com.facebook.katana" and Messenger's "com.facebook.orca" with what Facebook's library looks for
     * in them: [installFacebook]) is installed.
     */
    fun installApp(packageName: String) {
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
        })
        if (packageName == "com.facebook.katana" || packageName == "com.facebook.orca") installFacebook(packageName)
    }

    /** A file of the game at the path: a PNG picture for ".png", else that many kilobytes (a video). */
    fun file(path: String, kilobytes: Int): String {
        val file = File(path).apply { parentFile?.mkdirs() }
        if (path.endsWith(".png")) {
            val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(255, 140, 0)) }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } else {
            file.writeBytes(ByteArray(kilobytes * 1024) { it.toByte() })
        }
        return "${file.path}: ${file.length()} bytes"
    }

    /** The other app's screen closes: done (RESULT_OK) or cancelled. */
    fun answer(done: Boolean) = answer(if (done) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)

    /**
     * Facebook's screen answers: its login with a token for the permissions asked (or cancelled),
     * its share dialog with the post (or cancelled), as Facebook's result intent carries them.
     */
    fun facebook(done: Boolean) {
        val intent = waitingOnApp?.second ?: error("no screen of Facebook open")
        val request = intent.getBundleExtra(LoginFragment.REQUEST_KEY)?.getParcelable<LoginClient.Request>(LoginFragment.EXTRA_REQUEST)
        if (request != null) {
            val token = AccessToken("fb-${request.authId}", FacebookSdk.getApplicationId(), "fb-user", request.permissions, null, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)
            val data = Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token))
            return if (done) answer(Activity.RESULT_OK, data) else answer(false)
        }
        val callId = NativeProtocol.getCallIdFromIntent(intent)
        val results = Bundle().apply { if (done) putString("postId", "post-$callId") else putString("completionGesture", "cancel") }
        answer(Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(intent, results, null))
    }

    /**
     * Google's sign-in screen answers: the signed-in account with its id token (for an hour), or
     * cancelled.
     */
    fun google(done: Boolean) {
        if (!done) return answer(false)
        val account = GoogleSignInAccount.zaa("g-player", "google-id-player", "player@example.com", "Player", null, null, null,
            System.currentTimeMillis() / 1000 + 3600, "g-player", emptySet<Scope>())
        answer(Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
    }

    private fun answer(resultCode: Int, data: Intent?) {
        val (screen, intent) = waitingOnApp ?: error("no screen of another app open")
        waitingOnApp = null
        shadowOf(screen).receiveResult(intent, resultCode, data)
    }

    /** What the share dialog shows: the user (avatar loaded or not), the text, the characters left, the media. */
    fun shareDialog(): String? {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.btnSend) != null } ?: return null
        fun text(id: Int) = dialog.findViewById<TextView>(id)!!.text
        val avatar = (dialog.findViewById<ImageView>(R.id.ivAvatar)!!.drawable as? RoundedBitmapDrawable)?.bitmap?.let { "avatar ${it.width}x${it.height}" } ?: "no avatar"
        val media = dialog.findViewById<ImageView>(R.id.ivMedia)!!.visibility == View.VISIBLE
        return "$avatar, ${text(R.id.tvName)} ${text(R.id.tvScreenName)}: \"${text(R.id.etText)}\" (${text(R.id.tvRemaining)} left)" +
            (if (media) ", with media" else "") + ", button ${text(R.id.btnSend)}"
    }

    /** The user presses the share dialog's send button. */
    fun send() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnSend)!!.performClick()

    /** Id 0 is the web view of the dialog shown last (the registration form), the others WebViewFeature's. */
    private fun webView(id: Int): WebView {
        if (id == 0) return ShadowDialog.getLatestDialog()
            .let { it.javaClass.superclass.getDeclaredField("webView").apply { isAccessible = true }.get(it) as WebView }
        val manager = WebViewFeature::class.java.getDeclaredField("webViewManager").apply { isAccessible = true }.get(null)
        val views = manager.javaClass.getDeclaredField("webViews").apply { isAccessible = true }.get(manager) as Map<*, *>
        return views[id] as WebView
    }
}
