package com.ixtefen.sdk.android.login.api

import android.os.Parcel
import android.os.Parcelable
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginScenarioCarrier

/**
 * Why a login happens; [value] is what the server is sent as login_scenario.
 */
enum class LoginScenario(val value: String) : Parcelable {
    NORMAL("normal"),
    GUEST_SWAP("guest_swap"),
    APP_PLATFORM_BIND("app_platform_bind"),
    ACCOUNT_SWAP("account_swap");

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<LoginScenario> {
        override fun createFromParcel(parcel: Parcel): LoginScenario = valueOf(requireNotNull(parcel.readString()))

        override fun newArray(size: Int): Array<LoginScenario?> = arrayOfNulls(size)

        /**
         * The scenario the params carry; params that carry none are a normal login.
         */
        fun from(loginParams: LoginParams): LoginScenario =
            (loginParams as? LoginScenarioCarrier)?.loginScenario ?: NORMAL
    }
}
