/*
 * Payment errors 5001 to 5005, compared by code like every MSDKError; toError and the payment
 * processors add a cause message to them.
 */
package com.ixtefen.sdk.android.payment

import com.ixtefen.sdk.android.model.MSDKError

/**
 * Errors of payment (codes 5xxx): what Google Play Billing answered.
 */
object PaymentError {
    @JvmField val BILLING_UNAVAILABLE = MSDKError(5001, "billing unavailable")
    @JvmField val PRODUCT_NOT_FOUND = MSDKError(5002, "product not found")
    @JvmField val ITEM_ALREADY_OWNED = MSDKError(5003, "item already owned")
    @JvmField val PURCHASE_PENDING = MSDKError(5004, "purchase pending")
    @JvmField val PURCHASE_FAILED = MSDKError(5005, "purchase failed")
}
