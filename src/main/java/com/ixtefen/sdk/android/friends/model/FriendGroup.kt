package com.ixtefen.sdk.android.friends.model

import com.google.gson.annotations.SerializedName

/**
 * The player's in-game friends from one platform: their open ids, and their uids in the same
 * order.
 */
data class FriendGroup(
    @SerializedName("platform") val platform: Int,
    @SerializedName("friends") val friends: List<String>,
    @SerializedName("uids") val uids: List<String>,
)
