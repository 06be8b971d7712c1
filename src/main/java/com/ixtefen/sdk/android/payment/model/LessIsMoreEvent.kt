package com.ixtefen.sdk.android.payment.model

import com.google.gson.annotations.SerializedName

/**
 * A Less Is More event of a region: buying one of its items gives a rebate card, redeemed for
 * one of its rebates; only an active event sells.
 */
data class LessIsMoreEvent(
    @SerializedName("event_id") val eventId: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("region") val region: String = "",
    @SerializedName("active") val active: Boolean = false,
    @SerializedName("item_ids") val itemIds: List<String> = emptyList(),
    @SerializedName("rebate_ids") val rebateIds: List<String> = emptyList(),
)

/**
 * The items of a region's active events, priced for a role.
 */
data class PricingEventInfo(
    @SerializedName("region") val region: String = "",
    @SerializedName("events") val events: List<Event> = emptyList(),
) {
    data class Event(
        @SerializedName("event_id") val eventId: String = "",
        @SerializedName("items") val items: List<AppItem> = emptyList(),
    )
}

/**
 * The server's consent to buy an event's item, with the rebate the purchase earns.
 */
data class EventInitResult(
    @SerializedName("event_id") val eventId: String = "",
    @SerializedName("item_id") val itemId: String = "",
    @SerializedName("rebate_id") val rebateId: String = "",
)
