/*
 * Login params for Facebook: the platform is always FACEBOOK and the requested permissions travel
 * with the params. Only the permissions' enum names are written to a Parcel. openUserId is not
 * written, so an instance rebuilt by CREATOR has none.
 */
package com.ixtefen.sdk.android.login.facebook.model

import android.os.Parcel
import android.os.Parcelable
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.model.PlatformType

/**
 * A Facebook login asking for these permissions (none: the default ones).
 */
class FacebookLoginParams(
    val permissions: Set<FacebookPermission> = emptySet(),
) : LoginParams(PlatformType.FACEBOOK) {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Enum names such as EMAIL are written, not Facebook's names such as email.
        parcel.writeStringList(permissions.map { it.name })
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FacebookLoginParams> {
            // A missing list gives an empty set. A name with no matching FacebookPermission makes
            // valueOf throw.
            override fun createFromParcel(parcel: Parcel) = FacebookLoginParams(
                parcel.createStringArrayList().orEmpty().map { FacebookPermission.valueOf(it) }.toSet()
            )

            override fun newArray(size: Int): Array<FacebookLoginParams?> = arrayOfNulls(size)
        }
    }
}

/**
 * Facebook's names of the permissions a login asks for.
 */
enum class FacebookPermission(val value: String) {
    /**
     * value is the name Facebook knows the permission by.
     */
    PROFILE("public_profile"),
    EMAIL("email"),
    FRIENDS("user_friends"),
}
