package com.ixtefen.sdk.android.login.model

import android.os.Parcel
import android.os.Parcelable

/**
 * What a login is asked for: the platform, and the open id of the user it is for, when known.
 */
open class LoginParams @JvmOverloads constructor(
    open val platformType: Int,
    open val openUserId: String? = null,
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(platformType)
        parcel.writeString(openUserId)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LoginParams> {
            override fun createFromParcel(parcel: Parcel) = LoginParams(parcel.readInt(), parcel.readString())

            override fun newArray(size: Int): Array<LoginParams?> = arrayOfNulls(size)
        }
    }
}
