/*
 * Gson model for a bound account's profile, with JSON keys mapped onto the fields through
 * SerializedName.
 */
package com.ixtefen.sdk.android.bind.model

import com.google.gson.annotations.SerializedName

internal data class AccountInfo(
    @SerializedName("gender")
    val gender: Int,
    @SerializedName("nickname")
    val nickName: String,
    @SerializedName("email")
    val email: String,
    @SerializedName("icon")
    val icon: String
)
