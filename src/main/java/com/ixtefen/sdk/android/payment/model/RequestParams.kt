package com.ixtefen.sdk.android.payment.model

import com.ixtefen.sdk.android.utils.LocaleUtils
import java.util.Locale

/**
 * What the game buys: one item for one role of one server; eventId names the Less Is More event
 * the purchase belongs to ("" for none).
 */
data class PurchaseRequestParams(
    val serverId: Long = 0,
    val roleId: Long = 0,
    val itemId: String = "",
    val eventId: String = "",
)

/**
 * Whom the payment information is for: a role of a server, in a region ("" for the player's own)
 * and a language.
 */
data class PaymentInfoRequestParams(
    val serverId: Long = 0,
    val roleId: Long = 0,
    val region: String = "",
    val locale: Locale = LocaleUtils.getLocale(),
)
