package com.ixtefen.sdk.android.log

/**
 * @param openId User's open ID
 * @param accessToken Access token for log-in user
 */
public data class LoginMetadata(
    val openId: String,
    val accessToken: String,
    val loginPlatformType: Int,
    val loginPlatformAppInstalled: Boolean
) : LogMetadata()
