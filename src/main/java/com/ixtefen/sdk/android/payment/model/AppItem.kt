package com.ixtefen.sdk.android.payment.model

import com.google.gson.annotations.SerializedName

/**
 * An item of the game's shop as the payment server prices it for a role: productId is the item's
 * product on Google Play.
 */
data class AppItem(
    @SerializedName("item_id") val itemId: String = "",
    @SerializedName("product_id") val productId: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("price") val price: String = "",
    @SerializedName("currency") val currency: String = "",
)

/**
 * The payment channels of the SMP web shop open to a role in a region.
 */
data class PaymentChannelInfo(
    @SerializedName("region") val region: String = "",
    @SerializedName("channels") val channels: List<Channel> = emptyList(),
) {
    data class Channel(
        @SerializedName("channel_id") val channelId: Int = 0,
        @SerializedName("name") val name: String = "",
    )
}
