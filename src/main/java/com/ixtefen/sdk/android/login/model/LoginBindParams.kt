/*
 * Holds the platform type and login scenario for a bind request, and makes them Parcelable so they
 * can be written to and rebuilt from a Parcel.
 */
package com.ixtefen.sdk.android.login.model

import android.os.Parcel
import android.os.Parcelable

import com.ixtefen.sdk.android.login.api.LoginScenario

data class LoginBindParams(
    override val platformType: Int,
    override val loginScenario: LoginScenario
) : LoginParams(platformType), LoginScenarioCarrier, Parcelable {

    /**
     * Reads the fields in the order writeToParcel writes them: the int first, then the scenario's
     * data. If one order changes without the other, the read is corrupted.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        LoginScenario.CREATOR.createFromParcel(parcel)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeInt(platformType)
            // Delegates to LoginScenario's own writer, and LoginScenario.CREATOR reads that data
            // back.
            loginScenario.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<LoginBindParams> {
        override fun createFromParcel(parcel: Parcel): LoginBindParams {
            return LoginBindParams(parcel)
        }

        override fun newArray(size: Int): Array<LoginBindParams?> {
            return arrayOfNulls(size)
        }
    }
}
