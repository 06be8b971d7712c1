package com.ixtefen.sdk.android.utils

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.graphics.drawable.Drawable
import com.ixtefen.sdk.android.MSDK

object PackageManagerUtils {

    private val packageManager: PackageManager get() = MSDK.application.packageManager

    /**
     * The app's provider of this class, with its meta-data; null when the manifest has none.
     */
    fun getProviderInfo(className: String): ProviderInfo? = try {
        packageManager.getProviderInfo(
            ComponentName(MSDK.application, className),
            PackageManager.GET_META_DATA
        )
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }

    /**
     * True when some activity can take the intent.
     */
    fun hasActivity(intent: Intent): Boolean =
        intent.resolveActivity(packageManager) != null

    fun setComponentEnable(component: ComponentName, enable: Boolean) {
        packageManager.setComponentEnabledSetting(
            component,
            if (enable) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    fun getAppIcon(): Drawable? = runCatching {
        packageManager.getApplicationIcon(MSDK.application.packageName)
    }.getOrNull()
}
