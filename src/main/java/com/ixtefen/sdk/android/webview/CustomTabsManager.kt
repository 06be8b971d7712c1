/*
 * Opens URLs in a Custom Tab and reports back through a Listener, either with the deep-link URI
 * that returns to the activity or with a cancellation. setListener has to come first, because it
 * registers the onNewIntent consumer and the resume callback, and only for a ComponentActivity.
 * The first open binds to the Custom Tabs service and, once connected, launches the URL and resets
 * isDeepLinkTriggered. On the next resume, onCanceled fires unless an ACTION_VIEW intent has set
 * that flag. The flag lives in the companion object and so is shared by all instances.
 */
package com.ixtefen.sdk.android.webview

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.core.util.Consumer
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.noOpDelegate
import com.ixtefen.sdk.android.exts.whenDestroy
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.ActivityLifecycleCompat
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformError
import java.util.concurrent.atomic.AtomicBoolean

class CustomTabsManager(private val activity: Activity) {

    /**
     * Plain tab with no share action, no bookmark or download buttons, and no interaction with the
     * page behind it.
     */
    private fun getSimpleStyleIntentBuilder(): CustomTabsIntent.Builder = CustomTabsIntent.Builder()
        .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
        .setBookmarksButtonEnabled(false)
        .setDownloadButtonEnabled(false)
        .setBackgroundInteractionEnabled(false)

    private var listener: Listener? = null
    private var connection: CustomTabsServiceConnection? = null

    fun setListener(listener: Listener) {
        this.listener = listener
        val componentActivity = activity as? ComponentActivity
        if (componentActivity != null) {
            setDeepLinkListener(componentActivity)
            setActivityLifecycleListener(componentActivity)
        }
    }

    /**
     * Errors go only to the listener, so nothing is reported when none is set.
     */
    fun open(
        url: String,
        intentBuilder: CustomTabsIntent.Builder? = getSimpleStyleIntentBuilder(),
    ) {
        if (activity !is ComponentActivity) {
            val error = CommonError.UNSUPPORTED_OPERATION.withCauseMessage("The activity ${activity::class.qualifiedName} must be inherited from ${ComponentActivity::class.qualifiedName}")
            listener?.onResult(Result.Failure(error))
            return
        }

        // A null package means no installed browser offers the Custom Tabs service.
        val packageName = CustomTabsClient.getPackageName(activity, null)
        if (packageName == null) {
            listener?.onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage(null)))
            return
        }

        // Releases any earlier binding so that at most one connection is held.
        unbindConnection()
        val connection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                // If no session can be created, the URL is not launched and no result is reported.
                val session = client.newSession(null) ?: return
                // A null builder falls back to a default builder tied to the session.
                val intent = intentBuilder?.setSession(session)?.build() ?: CustomTabsIntent.Builder(session).build()
                // A fresh false flag marks the launch as pending; the next resume counts it as
                // canceled unless a deep link sets it first.
                isDeepLinkTriggered = AtomicBoolean(false)
                try {
                    intent.launchUrl(activity, Uri.parse(url))
                } catch (_: ActivityNotFoundException) {
                    listener?.onResult(Result.Failure(PlatformError.CANNOT_START_ACTIVITY.withCauseMessage(null)))
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {
                // Do nothing
            }
        }
        // The connection is stored only when binding succeeds, so unbindConnection only unbinds
        // what was actually bound.
        val hasBind = CustomTabsClient.bindCustomTabsService(activity, packageName, connection)
        if (hasBind) {
            this.connection = connection
        } else {
            listener?.onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage(null)))
        }
    }

    /**
     * Synchronous variant with no service binding, session or deep-link tracking, returning
     * Result.SUCCESS once the launch call returns.
     */
    fun open(
        url: String,
        intent: CustomTabsIntent?,
    ): Result<String> = try {
        (intent ?: CustomTabsIntent.Builder().build()).launchUrl(activity, Uri.parse(url))
        Result.SUCCESS
    } catch (_: ActivityNotFoundException) {
        Result.Failure(PlatformError.CANNOT_START_ACTIVITY)
    }

    private fun buildOnNewIntentListener(): Consumer<Intent> = Consumer<Intent> { intent ->
        val action = intent.action
        val data = intent.data
        if (Intent.ACTION_VIEW == action && data != null) {
            isDeepLinkTriggered?.set(true)
            listener?.onResult(Result.Success(data.toString()))
        }
    }

    private fun setDeepLinkListener(activity: ComponentActivity) {
        val consumer = buildOnNewIntentListener()
        activity.addOnNewIntentListener(consumer)
        // On destroy, the consumer is removed and the service unbound so neither outlives the
        // activity.
        activity.whenDestroy {
            activity.removeOnNewIntentListener(consumer)
            unbindConnection()
        }
    }

    private fun unbindConnection() {
        connection?.let { activity.unbindService(it) }
        connection = null
    }

    private fun setActivityLifecycleListener(activity: ComponentActivity) {
        val callback: Application.ActivityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks by noOpDelegate() {
            override fun onActivityResumed(activity: Activity) {
                // The first resume after a launch consumes the flag: false triggers onCanceled,
                // and clearing it makes later resumes do nothing until the next open.
                isDeepLinkTriggered?.let {
                    if (!it.get()) {
                        listener?.onCanceled()
                    }
                    isDeepLinkTriggered = null
                }
            }
        }
        ActivityLifecycleCompat.observeActivityLifecycle(
            activity = activity,
            callback = callback,
        )
    }

    interface Listener : Callback<String> {

        fun onCanceled() {
        }
    }

    companion object {
        fun isSupport(context: Context): Boolean {
            return CustomTabsClient.getPackageName(context, null) != null
        }

        /**
         * Because it is static, a launch made by one manager can be resolved or canceled through
         * another manager's callbacks.
         */
        private var isDeepLinkTriggered: AtomicBoolean? = null
    }
}
