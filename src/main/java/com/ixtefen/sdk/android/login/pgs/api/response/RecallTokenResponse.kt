package com.ixtefen.sdk.android.login.pgs.api.response

import com.google.gson.annotations.SerializedName

/**
 * A token the server keeps for a Play Games recall session.
 */
class RecallTokenResponse(
    @SerializedName("platform") val platform: Int = 0,
    @SerializedName("access_token") val accessToken: String = "",
    @SerializedName("create_time") val createTimestamp: Long = 0,
    @SerializedName("expiry_time") val expiryTimeInSeconds: Long = 0,
    @SerializedName("uid") val uid: String = "",
    @SerializedName("open_id") val openId: String = "",
    @SerializedName("primary_platform") val primaryPlatform: Int = 0,
    @SerializedName("login_platform") val loginPlatform: Int = 0,
) {
    /**
     * A token with no access token, or one past its expiry, cannot be recalled.
     */
    fun isValid(): Boolean =
        !accessToken.isNullOrEmpty() && expiryTimeInSeconds > System.currentTimeMillis() / 1000
}
