/*
 * Runs as an App Startup initializer with no dependencies and sets up the SDK's global state once
 * at app start. create first runs the JsInterfaceComponent setup and stores the Application in
 * MSDK. It then lets LazyInitializerManager discover components from that Application and
 * registers ActivityLifecycleMonitor for activity callbacks. Last, it registers the COMMON, MSHOP
 * and PUSH API hosts with ApiHostManager.
 */
package com.ixtefen.sdk.android

import android.app.Application
import android.content.Context
import androidx.startup.Initializer
import com.ixtefen.sdk.android.component.JsInterfaceComponent
import com.ixtefen.sdk.android.component.LazyInitializerManager
import com.ixtefen.sdk.android.http.ApiHostManager
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.jsInterface.JsInterface
import com.ixtefen.sdk.android.jsInterface.MSDKJsInterface
import com.ixtefen.sdk.android.jsInterface.WebViewJsInterface
import com.ixtefen.sdk.android.lifecycle.ActivityLifecycleMonitor
import com.ixtefen.sdk.android.model.ApiHost
import com.ixtefen.sdk.android.model.ApiProductionHost
import com.ixtefen.sdk.android.model.CommonApiHost
import kotlin.reflect.KClass

internal class MSDKInitializer : Initializer<Unit>, JsInterfaceComponent {

    /**
     * The two interface classes this component declares through the JsInterfaceComponent contract.
     */
    override val jsInterfaces: Set<KClass<out JsInterface>> =
        setOf(MSDKJsInterface::class, WebViewJsInterface::class)

    override fun create(context: Context) {
        // The super call is qualified because Initializer.create is abstract. This form picks
        // JsInterfaceComponent's own create body.
        super<JsInterfaceComponent>.create(context)
        // The cast throws if the application context is not an Application subclass.
        val application = context.applicationContext as Application
        MSDK.application = application

        LazyInitializerManager.discover(application)
        application.registerActivityLifecycleCallbacks(ActivityLifecycleMonitor)

        ApiHostManager.addHost(ApiHostType.COMMON, CommonApiHost())
        // MSHOP has only production hosts, a main host and a backup, without the app id prefix.
        ApiHostManager.addProductionHost(
            ApiHostType.MSHOP, ApiProductionHost(
                host = MSHOP_PRODUCTION_HOST,
                backupHost = MSHOP_PRODUCTION_BACKUP_HOST,
                appIdPrefix = false
            )
        )
        // PUSH gets both a test host and a production host. Its production entry has no backup
        // host, and like MSHOP it does not use the app id prefix.
        ApiHostManager.addHost(
            ApiHostType.PUSH, ApiHost(
                testHost = PUSH_TEST_HOST,
                productionHost = ApiProductionHost(
                    host = PUSH_PRODUCTION_HOST,
                    appIdPrefix = false
                )
            )
        )
    }

    /**
     * No declared dependencies, so App Startup can run this initializer without ordering it after
     * any other initializer.
     */
    override fun dependencies() = emptyList<Class<out Initializer<*>>>()

    companion object {
        private const val MSHOP_PRODUCTION_HOST = "shop.ixtefen.com"
        private const val MSHOP_PRODUCTION_BACKUP_HOST = "shop.gopapi.io"
        private const val PUSH_TEST_HOST = "testbeepost.garenanow.com"
        private const val PUSH_PRODUCTION_HOST = "beepost.garenanow.com"
    }
}
