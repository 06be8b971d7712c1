package com.ixtefen.sdk.android.payment

import com.android.billingclient.api.Purchase
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.googleplay.utils.GooglePlayServiceChecker
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.api.PaymentApi
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.utils.LocaleUtils

/**
 * Google Play Billing needs Google Play services on the device.
 */
internal class CheckGooglePlayServiceProcessor(@Suppress("UNUSED_PARAMETER") context: PurchaseContext) : PaymentProcessor {
    override suspend fun execute(params: PurchaseRequestParams): Result<*> = GooglePlayServiceChecker.getServiceState()
}

/**
 * The item's game data (its AppItem with the Google Play product): from the cache, else asked of
 * the server for the role and cached.
 */
internal class ValidateGameDataProcessor(private val context: PurchaseContext) : PaymentProcessor {
    override suspend fun execute(params: PurchaseRequestParams): Result<*> {
        val cache = context.mediator.paymentCache
        val gameData = cache.getGameData(params.itemId)?.let { Result.Success(it) }
            ?: PaymentApi.getAppItems(context.token, params.serverId, params.roleId, LocaleUtils.getLocale(), listOf(params.itemId))
                .map { items -> items.firstOrNull { it.itemId == params.itemId } }
                .flatMap { item ->
                    item?.let { Result.Success(it.also(cache::saveGameData)) }
                        ?: Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage("no item ${params.itemId}"))
                }
        return gameData.flatMap {
            if (it.productId.isEmpty()) {
                Result.Failure(PaymentError.PRODUCT_NOT_FOUND.withCauseMessage("item ${it.itemId} has no product"))
            } else {
                context.gameData = it
                Result.SUCCESS
            }
        }
    }
}

internal class QueryProductDetailsProcessor(private val context: PurchaseContext) : PaymentProcessor {
    override suspend fun execute(params: PurchaseRequestParams): Result<*> =
        context.billingApi.queryProductDetails(context.gameData.productId).map { context.productDetails = it }
}

/**
 * An earlier purchase of the product that Google Play still holds (pending, or not yet consumed)
 * blocks a new one.
 */
internal class ValidatePurchaseEligibilityProcessor(private val context: PurchaseContext) : PaymentProcessor {
    override suspend fun execute(params: PurchaseRequestParams): Result<*> =
        context.billingApi.queryPurchases().flatMap { purchases ->
            val productId = context.gameData.productId
            if (purchases.any { productId in it.products }) {
                Result.Failure(PaymentError.ITEM_ALREADY_OWNED.withCauseMessage("an earlier purchase of $productId is not finished"))
            } else {
                Result.SUCCESS
            }
        }
}

/**
 * Google Play's purchase screen; only a purchase paid for goes on (a pending one is not paid yet).
 */
internal class LaunchBillingFlowProcessor(private val context: PurchaseContext) : PaymentProcessor {
    override suspend fun execute(params: PurchaseRequestParams): Result<*> =
        context.billingApi.launchBillingFlow(context.activity, context.productDetails).flatMap { purchases ->
            val purchase = purchases.firstOrNull { context.gameData.productId in it.products }
            when (purchase?.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> Result.Success(purchase).also { context.purchase = purchase }
                Purchase.PurchaseState.PENDING -> Result.Failure(PaymentError.PURCHASE_PENDING)
                else -> Result.Failure(PaymentError.PURCHASE_FAILED.withCauseMessage("no purchase of ${context.gameData.productId}"))
            }
        }
}

/**
 * The payment server records the paid purchase for the role; its record goes to the transaction
 * record under the transaction key.
 */
internal class SaveBillingInfoProcessor(private val context: PurchaseContext) : PaymentProcessor {
    override suspend fun execute(params: PurchaseRequestParams): Result<*> = with(context) {
        PaymentApi.savePurchase(token, transactionKey, params, gameData.productId, purchase.orderId, purchase.purchaseToken)
            .map { transactionRecord[transactionKey] = it }
    }
}
