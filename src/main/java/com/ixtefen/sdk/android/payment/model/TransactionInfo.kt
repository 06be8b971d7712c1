package com.ixtefen.sdk.android.payment.model

import com.google.gson.annotations.SerializedName

/**
 * A purchase the payment server has recorded; transactionId is what the game's server queries the
 * payment status with.
 */
data class TransactionInfo(
    @SerializedName("transaction_id") val transactionId: String = "",
    @SerializedName("item_id") val itemId: String = "",
)

/**
 * Which purchase attempt a result belongs to: its transaction key and item.
 */
data class PaymentExtraInfo(
    val transactionKey: String,
    val itemId: String,
)
