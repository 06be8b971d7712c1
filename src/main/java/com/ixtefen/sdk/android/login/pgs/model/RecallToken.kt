/*
 * Holds a recall login token whose values come only from a RecallTokenResponse, because the
 * defaulted primary constructor is private.
 */
package com.ixtefen.sdk.android.login.pgs.model

import com.ixtefen.sdk.android.login.pgs.api.response.RecallTokenResponse

class RecallToken private constructor(
    val platform: Int = 0,
    val accessToken: String = "",
    val createTime: Long = 0,
    val expiryTime: Long = 0,
    val uid: String = "",
    val openId: String = "",
    val primaryPlatform: Int = 0,
    val loginPlatform: Int = 0,
) {

    /**
     * Fields map by position, so createTimestamp becomes createTime and expiryTimeInSeconds
     * becomes expiryTime; reordering the primary parameters would silently swap values of the same
     * type.
     */
    constructor(response: RecallTokenResponse) : this(
        response.platform,
        response.accessToken,
        response.createTimestamp,
        response.expiryTimeInSeconds,
        response.uid,
        response.openId,
        response.primaryPlatform,
        response.loginPlatform
    )
}
