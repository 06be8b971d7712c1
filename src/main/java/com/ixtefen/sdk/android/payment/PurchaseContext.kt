package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.payment.model.AppItem
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.TransactionInfo

/**
 * One purchase as its processors share it: the inputs, and what each processor found for the
 * next (set only once that processor has succeeded).
 */
internal class PurchaseContext(
    val activity: Activity,
    val transactionKey: String,
    val mediator: PaymentMediator,
    val token: AuthToken,
    val params: PurchaseRequestParams,
    val billingApi: GoogleBillingAPI,
    val transactionRecord: MutableMap<String, TransactionInfo>,
) {
    lateinit var gameData: AppItem
    lateinit var productDetails: ProductDetails
    lateinit var purchase: Purchase
}
