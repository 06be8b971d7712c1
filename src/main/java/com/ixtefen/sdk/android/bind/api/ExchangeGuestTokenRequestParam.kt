package com.ixtefen.sdk.android.bind.api

import com.google.gson.annotations.SerializedName

/**
 * Body of the guest swap: the guest's token with the account's refresh and open id tokens.
 */
internal data class ExchangeGuestTokenRequestParam(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("open_id") val openId: String,
    @SerializedName("refresh_token") val refreshToken: String,
    @SerializedName("open_id_token") val openIdToken: String,
)
