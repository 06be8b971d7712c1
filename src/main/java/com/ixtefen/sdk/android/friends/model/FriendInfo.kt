package com.ixtefen.sdk.android.friends.model

import com.google.gson.annotations.SerializedName

/**
 * A friend's info, by open id; FriendsManager.loadFriendsInfoByGroup sets the uid from the groups.
 */
data class FriendInfo(
    @SerializedName("open_id") val openId: String,
    @SerializedName("uid") var uid: String,
)
