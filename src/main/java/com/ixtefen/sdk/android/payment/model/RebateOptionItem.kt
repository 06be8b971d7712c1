package com.ixtefen.sdk.android.payment.model

import com.google.gson.annotations.SerializedName

/**
 * What a rebate gives back: an amount of an item.
 */
data class RebateOptionItem(
    @SerializedName("rebate_id") val rebateId: String = "",
    @SerializedName("item_id") val itemId: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("amount") val amount: Int = 0,
)

/**
 * A rebate card a role earned by buying an event's item.
 */
data class RebateCard(
    @SerializedName("rebate_card_id") val rebateCardId: Long = 0,
    @SerializedName("event_id") val eventId: String = "",
    @SerializedName("rebate_id") val rebateId: String = "",
    @SerializedName("redeemed") val redeemed: Boolean = false,
)

/**
 * The cards a role can redeem now: not redeemed yet, from events still active.
 */
data class ScanResult(val cards: List<RebateCard>)

/**
 * The cards a redeem used up and the rebates they gave.
 */
data class RedeemInfo(
    @SerializedName("rebate_card_ids") val rebateCardIds: List<Long> = emptyList(),
    @SerializedName("rebate_ids") val rebateIds: List<String> = emptyList(),
)
