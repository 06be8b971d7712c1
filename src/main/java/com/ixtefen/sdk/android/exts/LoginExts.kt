package com.ixtefen.sdk.android.exts

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.Window
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcher
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.model.PlatformError
import java.net.URLEncoder

/**
 * Launches the intent; no activity to take it gives CANNOT_START_ACTIVITY instead of throwing.
 */
fun ActivityResultLauncher<Intent>.launchSafely(intent: Intent): Result<String> = try {
    launch(intent)
    Result.SUCCESS
} catch (e: ActivityNotFoundException) {
    Result.Failure(PlatformError.CANNOT_START_ACTIVITY.withCause(e))
}

/**
 * Runs [block] when back is pressed while this activity is alive; the press then goes on as
 * usual.
 */
fun ComponentActivity.onBackPressed(block: () -> Unit) = onBackPressedDispatcher.observe(this, block)

/**
 * Runs [block] when back is pressed while this fragment is alive; the press then goes on as
 * usual.
 */
fun Fragment.onBackPressed(block: () -> Unit) = requireActivity().onBackPressedDispatcher.observe(this, block)

private fun OnBackPressedDispatcher.observe(owner: LifecycleOwner, block: () -> Unit) {
    addCallback(owner, object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            block()
            isEnabled = false
            onBackPressed()
            isEnabled = true
        }
    })
}

/**
 * Opens the URL in the browser; nothing happens when there is none.
 */
fun Activity.openExternalBrowser(url: String, flags: Int = 0) {
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(flags))
    } catch (e: ActivityNotFoundException) {
        Logger.w("no browser for $url")
    }
}

/**
 * The action bar is laid over the content; call before super.onCreate.
 */
fun AppCompatActivity.requestActionBarOverlay() {
    supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY)
}

/**
 * Adds a fragment without a view (a worker of the activity), tagged with its class name.
 */
fun FragmentActivity.showFragment(fragment: Fragment) {
    supportFragmentManager.beginTransaction()
        .add(fragment, fragment.javaClass.name)
        .commitAllowingStateLoss()
}

/**
 * The entries as a URL query ("a=1&b=2"), names and values URL-encoded.
 */
fun Map<String, String>.toUrlParams(): String = entries.joinToString("&") { (name, value) ->
    "${URLEncoder.encode(name, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
}

/**
 * A mutable copy, in the same order; changing it leaves this map as it is.
 */
fun <K, V> Map<K, V>.asMutableMap(): MutableMap<K, V> = LinkedHashMap(this)
