package com.ixtefen.sdk.android.payment.storage

import androidx.core.content.edit
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.getCryptoSharedPreferences
import com.ixtefen.sdk.android.exts.getStorageNamePrefix
import com.ixtefen.sdk.android.exts.toJsonOrEmpty
import com.ixtefen.sdk.android.gson.GsonFactory
import com.ixtefen.sdk.android.payment.model.RedeemInfo

/**
 * What redeeming each card of a role gave, kept until logout: a card redeemed again answers from
 * here, as the server no longer accepts it.
 */
class RedeemCache {
    private val preferences
        get() = MSDK.application.getCryptoSharedPreferences("${MSDK.getStorageNamePrefix()}.redeem_cache")

    private fun key(serverId: Long, roleId: Long, rebateCardId: Long) = "${serverId}_${roleId}_$rebateCardId"

    internal fun get(serverId: Long, roleId: Long, rebateCardId: Long): RedeemInfo? =
        preferences.getString(key(serverId, roleId, rebateCardId), null)?.let {
            runCatching { GsonFactory.gson.fromJson(it, RedeemInfo::class.java) }.getOrNull()
        }

    /**
     * Keeps the info under every card it used up.
     */
    internal fun save(serverId: Long, roleId: Long, info: RedeemInfo) {
        preferences.edit {
            info.rebateCardIds.forEach { putString(key(serverId, roleId, it), GsonFactory.gson.toJsonOrEmpty(info)) }
        }
    }

    fun clearRedeemCache() {
        preferences.edit { clear() }
    }
}
