package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.model.AppItem
import com.ixtefen.sdk.android.payment.model.EventInitResult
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
import java.util.Locale
import kotlin.jvm.JvmStatic

/**
 * Payment flow:
 * (optional) getChannelList -> purchase
 *
 */
object PaymentManager {
    /**
     * Resolved through the registry on every access. The registry creates the mediator once, on
     * first use, and throws if no PaymentMediatorInitializer is found.
     */
    private val paymentMediator
        get() = PaymentModuleRegistry.paymentMediator

    /**
     * Get SMP payment channel list
     */
    @JvmStatic
    fun getChannelList(
        activity: Activity,
        params: PaymentInfoRequestParams,
        callback: Callback<PaymentChannelInfo>
    ) {
        // Like the other entry points, this is @JvmStatic so Java callers can use it without
        // INSTANCE. It forwards the arguments to the mediator unchanged.
        paymentMediator.getChannelList(activity, params, callback)
    }

    /**
     * Launch the embedded window payment flow.
     */
    @JvmStatic
    fun showPurchasePage(
        activity: Activity,
        virtualCurrencyName: String,
        params: PaymentInfoRequestParams,
        callback: PurchaseCallback
    ) {
        paymentMediator.showEmbeddedWindow(activity, virtualCurrencyName, params, callback)
    }

    /**
     * MSDK O Payment flow:
     * getPaymentCountryCode (optional) -> getEventsPricing:
     *   - redeemAll: purchase all items to redeem in 1 flow.
     *   - redeem: purchase 1/more items to redeem at-a-time accordingly.
     * otherwise
     * -> payEventInit -> purchase
     *
     */
    /**
     * Launch payment flow (Google Play billing and MOL, etc)
     */
    @JvmStatic
    fun purchase(activity: Activity, params: PurchaseRequestParams, callback: PurchaseCallback) {
        paymentMediator.purchase(activity, params, callback)
    }

    /**
     * Less Is More Events Pricing API
     */
    @JvmStatic
    fun getEventsPricing(
        activity: Activity,
        params: PaymentInfoRequestParams,
        callback: Callback<PricingEventInfo>
    ) {
        paymentMediator.getEventsPricing(activity, params, callback)
    }

    /**
     * Fetch and scan all the purchase items included in the involved active events and return the relevant result for the cards dedicated to redeem.
     */
    @JvmStatic
    fun scanPurchaseInventory(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        callback: Callback<ScanResult>
    ) {
        // Unlike redeem, serverId and roleId are passed on here without any range check.
        paymentMediator.scanPurchaseInventory(activity, serverId, roleId, callback)
    }

    /**
     * Less Is More Events Configuration API
     */
    @JvmStatic
    fun loadEventConfigs(
        activity: Activity,
        region: String = "",
        activeOnly: Boolean,
        callback: Callback<List<LessIsMoreEvent>>
    ) {
        // An empty region is forwarded as is, not turned into null.
        paymentMediator.loadEventConfigs(activity, region, activeOnly, callback)
    }

    /**
     * Get rebate card options for given rebate IDs
     */
    @JvmStatic
    fun getRebateOptions(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        locale: Locale,
        rebateIds: List<String>,
        callback: Callback<List<RebateOptionItem>>,
    ) {
        // rebateIds is passed on unchecked, so an empty list still reaches the mediator.
        paymentMediator.getRebateOptions(activity, serverId, roleId, locale, rebateIds, callback)
    }

    /**
     * Part of the event flow described above, run before purchase. The init outcome arrives
     * through EventCallback.onInitResult.
     */
    @JvmStatic
    fun payEventInit(activity: Activity, params: PurchaseRequestParams, callback: EventCallback) {
        paymentMediator.payEventInit(activity, params, callback)
    }

    @JvmStatic
    fun redeemAll(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        callback: Callback<RedeemInfo>
    ) {
        // A null card id marks the request as redeem-all, in contrast to redeem, which requires a
        // positive id.
        paymentMediator.redeem(activity, null, serverId, roleId, callback)
    }

    /**
     * Redeem a specific rebate card
     */
    @JvmStatic
    fun redeem(
        activity: Activity,
        rebateCardId: Long,
        serverId: Long,
        roleId: Long,
        callback: Callback<RedeemInfo>
    ) {
        // Zero and negative ids are rejected before the mediator is reached. That includes
        // NON_REBATE_ITEMS (0) and ALL_ITEMS (-1).
        if (rebateCardId <= 0) {
            // The failure is delivered synchronously on the caller's thread, and the mediator is
            // never called.
            return callback.onResult(Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage("rebateCardId must be greater than 0")))
        }
        paymentMediator.redeem(activity, rebateCardId, serverId, roleId, callback)
    }

    /**
     * Get app items for the given item ids
     * Use this method when you need to fetch specific app items
     */
    @JvmStatic
    @Suppress("MemberVisibilityCanBePrivate")
    fun getAppItems(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        locale: Locale,
        itemIds: List<String>,
        callback: Callback<List<AppItem>>
    ) {
        paymentMediator.getAppItems(activity, serverId, roleId, locale, itemIds, callback)
    }

    /**
     * Get current payment country code
     */
    @JvmStatic
    fun getPaymentCountryCode(activity: Activity, callback: Callback<String>) {
        paymentMediator.getCountryCode(activity, callback)
    }

    /**
     * Loads all Less is More event configurations.
     * @param activity The current activity context.
     * @param activeOnly Whether to return only active events.
     * @param callback The callback to handle the result with a list of [LessIsMoreEvent].
     */
    @JvmStatic
    fun loadEventConfigs(
        activity: Activity,
        activeOnly: Boolean,
        callback: Callback<List<LessIsMoreEvent>>
    ) {
        loadEventConfigs(activity, region = "", activeOnly = activeOnly, callback = callback)
    }

    /**
     * extra is supplied with every result, whether success or failure.
     */
    interface PurchaseCallback {
        /**
         * Called when a purchase attempt finishes. Inspect [result] for success/failure details.
         *
         * [TransactionInfo] contains payment transaction id, important credential for payment status query.
         * You SHOULD have your server do Query Transaction Status API when get payment success.
        */
        fun onResult(result: Result<TransactionInfo>, extra: PaymentExtraInfo)
    }

    /**
     * An EventCallback receives both onInitResult and the inherited onResult.
     */
    interface EventCallback : PurchaseCallback {
        /**
         * Called when payment event initialization completes. Inspect [result] for success/failure details.
         */
        fun onInitResult(result: Result<EventInitResult>)
    }

    /**
     * Both sentinels are at or below zero, so redeem never accepts them as a rebateCardId.
     */
    const val NON_REBATE_ITEMS: Long = 0
    const val ALL_ITEMS: Long = -1
}
