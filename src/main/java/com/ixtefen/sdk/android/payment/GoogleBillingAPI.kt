/*
 * Turns the Play Billing Library's callback calls into suspend functions that return Result. Each
 * query goes through request: connect reuses a ready client or starts a connection, and the call
 * then suspends until the library's listener answers. A response code other than OK becomes an
 * MSDKError through toError. Purchase answers reach the client's single purchases listener, which
 * passes them to purchasesAnswer; launchBillingFlow sets that field before it launches, so the
 * answer goes to the flow launched last. endConnection releases the client once the caller is done
 * with it.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Google Play Billing for one purchase of a one-time product, through the Play Billing Library:
 * the client connects to Google Play on first use. Any answer other than OK, including the one
 * of a device without the Play Store, is a Failure carrying Google Play's response.
 */
internal open class GoogleBillingAPI(context: Context) {

    /**
     * Where the answer of the purchase screen launched last goes.
     */
    private var purchasesAnswer: ((BillingResult, List<Purchase>?) -> Unit)? = null

    /**
     * The listener is fixed when the client is built, so it reaches a flow only through
     * purchasesAnswer, and an update that arrives while that field is null is dropped. Pending
     * one-time purchases are allowed and come back with the state PENDING.
     */
    private val client = BillingClient.newBuilder(context)
        .setListener { billingResult, purchases -> purchasesAnswer?.invoke(billingResult, purchases) }
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    /**
     * A ready client answers OK at once, without reconnecting; otherwise the call suspends until
     * Google Play answers the setup.
     */
    private suspend fun connect(): BillingResult =
        if (client.isReady) BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()
        else suspendCancellableCoroutine { continuation ->
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    // The isActive check skips the answer once the coroutine has been cancelled or
                    // already resumed, since resuming it twice would throw.
                    if (continuation.isActive) continuation.resume(billingResult)
                }

                // A later disconnect is not reported here; the next call checks isReady again
                // before it reuses the client.
                override fun onBillingServiceDisconnected() {}
            })
        }

    /**
     * Connects, then makes the request, which answers through its listener.
     */
    private suspend fun <T> request(call: (answer: (BillingResult, T) -> Unit) -> Unit): Result<T> {
        val setup = connect()
        // A failed setup returns before the request is made, with its response code mapped by
        // toError.
        if (setup.responseCode != BillingResponseCode.OK) return Result.Failure(setup.toError())
        // answer may run more than once, because purchasesAnswer stays set after its flow ends;
        // the isActive check keeps only the first answer.
        val (billingResult, data) = suspendCancellableCoroutine { continuation ->
            call { billingResult, data -> if (continuation.isActive) continuation.resume(billingResult to data) }
        }
        // Only OK passes the data on, and that data may be null, as a failed launch shows.
        return if (billingResult.responseCode == BillingResponseCode.OK) Result.Success(data) else Result.Failure(billingResult.toError())
    }

    open suspend fun queryProductDetails(productId: String): Result<ProductDetails> {
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
        // Google Play may return several products or none; only the one with the requested id
        // counts. If Play returns an empty list for "gem_100", the result is PRODUCT_NOT_FOUND
        // with the cause "gem_100".
        return request<List<ProductDetails>> { answer -> client.queryProductDetailsAsync(params) { r, list -> answer(r, list) } }
            .flatMap { list ->
                list.firstOrNull { it.productId == productId }?.let { Result.Success(it) }
                    ?: Result.Failure(PaymentError.PRODUCT_NOT_FOUND.withCauseMessage(productId))
            }
    }

    /**
     * The one-time products Google Play holds for the user: paid but not consumed, or pending.
     */
    open suspend fun queryPurchases(): Result<List<Purchase>> {
        // Only INAPP products are queried, so subscriptions are never listed.
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        return request { answer -> client.queryPurchasesAsync(params) { r, list -> answer(r, list) } }
    }

    /**
     * Shows Google Play's purchase screen and waits for its answer: the purchases it made.
     */
    open suspend fun launchBillingFlow(activity: Activity, productDetails: ProductDetails): Result<List<Purchase>> {
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build())
            )
            .build()
        // The answer is stored before the launch, so it is in place when the listener fires; a
        // null list from an OK answer becomes an empty one.
        return request<List<Purchase>?> { answer ->
            purchasesAnswer = answer
            val launch = client.launchBillingFlow(activity, params)
            // A launch that fails never reaches the listener, so the launch result answers at
            // once, with no purchases.
            if (launch.responseCode != BillingResponseCode.OK) answer(launch, null)
        }.map { it.orEmpty() }
    }

    open fun endConnection() {
        client.endConnection()
    }

    /**
     * Several response codes share one error, and any other non-OK code becomes PURCHASE_FAILED.
     * The cause keeps the raw code and the debug message; for example, USER_CANCELED gives
     * USER_CANCELLED with the cause "Google Play billing response 1: " followed by the debug
     * message.
     */
    private fun BillingResult.toError(): MSDKError = when (responseCode) {
        BillingResponseCode.USER_CANCELED -> CommonError.USER_CANCELLED
        BillingResponseCode.ITEM_UNAVAILABLE -> PaymentError.PRODUCT_NOT_FOUND
        BillingResponseCode.ITEM_ALREADY_OWNED -> PaymentError.ITEM_ALREADY_OWNED
        BillingResponseCode.BILLING_UNAVAILABLE,
        BillingResponseCode.SERVICE_UNAVAILABLE,
        BillingResponseCode.SERVICE_DISCONNECTED -> PaymentError.BILLING_UNAVAILABLE
        else -> PaymentError.PURCHASE_FAILED
    }.withCauseMessage("Google Play billing response $responseCode: $debugMessage")
}
