package com.ixtefen.sdk.android.utils

import com.ixtefen.sdk.android.MSDK

object ResourceUtils {

    /**
     * The string resource of this name in the package's resources; "" when there is none.
     */
    fun getStringResourceValue(resourceName: String, packageName: String): String {
        val resources = MSDK.application.resources
        val id = resources.getIdentifier(resourceName, "string", packageName)
        return if (id == 0) "" else resources.getString(id)
    }
}
