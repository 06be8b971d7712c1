package com.ixtefen.sdk.android.login.web.model

import android.os.Parcel
import android.os.Parcelable
import com.ixtefen.sdk.android.login.model.LoginParams

/**
 * A web login whose page shows this title in the action bar (none: no action bar).
 */
class WebLoginParams(
    platformType: Int,
    val pageTitle: String? = null,
) : LoginParams(platformType) {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(platformType)
        parcel.writeString(pageTitle)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<WebLoginParams> {
            override fun createFromParcel(parcel: Parcel) = WebLoginParams(parcel.readInt(), parcel.readString())

            override fun newArray(size: Int): Array<WebLoginParams?> = arrayOfNulls(size)
        }
    }
}
