package com.ixtefen.sdk.android.payment

import android.app.Activity
import android.content.Context
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.obtainActiveToken
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.api.PaymentApi
import com.ixtefen.sdk.android.payment.model.AppItem
import com.ixtefen.sdk.android.payment.model.LessIsMoreEvent
import com.ixtefen.sdk.android.payment.model.PaymentChannelInfo
import com.ixtefen.sdk.android.payment.model.PaymentExtraInfo
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.PricingEventInfo
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.RebateOptionItem
import com.ixtefen.sdk.android.payment.model.RedeemInfo
import com.ixtefen.sdk.android.payment.model.ScanResult
import com.ixtefen.sdk.android.payment.model.TransactionInfo
import com.ixtefen.sdk.android.payment.storage.PaymentCache
import com.ixtefen.sdk.android.payment.storage.RedeemCache
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Payment through Google Play Billing and the payment server. Each call needs a login: it runs in
 * the activity's scope with the active token and answers on the main thread.
 */
internal class GooglePlayPaymentMediator(
    private val billingApiFactory: (Context) -> GoogleBillingAPI = ::GoogleBillingAPI
) : PaymentMediator {

    override val paymentCache = PaymentCache()

    private val transactionRecord = ConcurrentHashMap<String, TransactionInfo>()

    private val redeemCache = RedeemCache()

    override fun getTransactionRecord(): MutableMap<String, TransactionInfo> = transactionRecord

    private fun <T> Activity.request(callback: Callback<T>, block: suspend (AuthToken) -> Result<T>) {
        lifecycleScope.launch {
            callback.onResult(obtainActiveToken().flatMap { block(it) })
        }
    }

    override fun getChannelList(activity: Activity, params: PaymentInfoRequestParams, callback: Callback<PaymentChannelInfo>) =
        activity.request(callback) { PaymentApi.getChannelList(it, params) }

    /**
     * The embedded window is a screen of an optional UI module; without one registered the call
     * fails at once.
     */
    override fun showEmbeddedWindow(
        activity: Activity,
        virtualCurrencyName: String,
        params: PaymentInfoRequestParams,
        callback: PaymentManager.PurchaseCallback
    ) {
        val transactionKey = UUID.randomUUID().toString()
        PaymentModuleRegistry.paymentUILauncher?.start(activity, transactionKey, virtualCurrencyName, params)
            ?: callback.onResult(
                Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage("no payment UI is registered")),
                PaymentExtraInfo(transactionKey, "")
            )
    }

    /**
     * Runs PaymentFlow with a new transaction key and a billing client of its own; on success the
     * result is the server's record that the flow left under the key.
     */
    override fun purchase(activity: Activity, params: PurchaseRequestParams, callback: PaymentManager.PurchaseCallback) {
        activity.lifecycleScope.launch {
            val transactionKey = UUID.randomUUID().toString()
            val billingApi = billingApiFactory(activity)
            val result = obtainActiveToken().flatMap { token ->
                PaymentFlow.create(activity, transactionKey, this@GooglePlayPaymentMediator, token, params, billingApi)
                    .initiate()
            }.map { transactionRecord.remove(transactionKey)!! }
            billingApi.endConnection()
            callback.onResult(result, PaymentExtraInfo(transactionKey, params.itemId))
        }
    }

    override fun getEventsPricing(activity: Activity, params: PaymentInfoRequestParams, callback: Callback<PricingEventInfo>) =
        activity.request(callback) { PaymentApi.getEventsPricing(it, params) }

    /**
     * The role's cards kept to those not redeemed yet from the events active in the player's
     * region.
     */
    override fun scanPurchaseInventory(activity: Activity, serverId: Long, roleId: Long, callback: Callback<ScanResult>) =
        activity.request(callback) { token ->
            PaymentApi.getEventConfigs(token, region = "", activeOnly = true).flatMap { events ->
                val activeEvents = events.map { it.eventId }.toSet()
                PaymentApi.getRebateCards(token, serverId, roleId).map { cards ->
                    ScanResult(cards.filter { !it.redeemed && it.eventId in activeEvents })
                }
            }
        }

    override fun loadEventConfigs(activity: Activity, region: String, activeOnly: Boolean, callback: Callback<List<LessIsMoreEvent>>) =
        activity.request(callback) { PaymentApi.getEventConfigs(it, region, activeOnly) }

    override fun getRebateOptions(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        locale: Locale,
        rebateIds: List<String>,
        callback: Callback<List<RebateOptionItem>>
    ) = activity.request(callback) { PaymentApi.getRebateOptions(it, serverId, roleId, locale, rebateIds) }

    /**
     * The init result comes first; a granted init goes on to the purchase, reported to the same
     * callback.
     */
    override fun payEventInit(activity: Activity, params: PurchaseRequestParams, callback: PaymentManager.EventCallback) {
        activity.lifecycleScope.launch {
            val result = obtainActiveToken().flatMap { PaymentApi.payEventInit(it, params) }
            callback.onInitResult(result)
            if (result is Result.Success) purchase(activity, params, callback)
        }
    }

    /**
     * A card this device has redeemed already answers from the redeem cache, without a request.
     */
    override fun redeem(activity: Activity, rebateCardId: Long?, serverId: Long, roleId: Long, callback: Callback<RedeemInfo>) =
        activity.request(callback) { token ->
            rebateCardId?.let { redeemCache.get(serverId, roleId, it) }?.let { Result.Success(it) }
                ?: PaymentApi.redeem(token, serverId, roleId, rebateCardId).map { it.also { redeemCache.save(serverId, roleId, it) } }
        }

    /**
     * The items become the game data of their purchases.
     */
    override fun getAppItems(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        locale: Locale,
        itemIds: List<String>,
        callback: Callback<List<AppItem>>
    ) = activity.request(callback) { token ->
        PaymentApi.getAppItems(token, serverId, roleId, locale, itemIds).map { items -> items.onEach(paymentCache::saveGameData) }
    }

    override fun getCountryCode(activity: Activity, callback: Callback<String>) =
        activity.request(callback) { PaymentApi.getCountryCode(it) }
}
