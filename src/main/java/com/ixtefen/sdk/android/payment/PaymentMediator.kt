package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.payment.model.AppItem
import com.ixtefen.sdk.android.payment.model.LessIsMoreEvent
import com.ixtefen.sdk.android.payment.model.PaymentChannelInfo
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.PricingEventInfo
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.RebateOptionItem
import com.ixtefen.sdk.android.payment.model.RedeemInfo
import com.ixtefen.sdk.android.payment.model.ScanResult
import com.ixtefen.sdk.android.payment.model.TransactionInfo
import com.ixtefen.sdk.android.payment.storage.PaymentCache
import java.util.Locale

/**
 * Does the work of PaymentManager's calls, with their arguments unchanged; supplied by the
 * PaymentMediatorInitializer listed in the manifest.
 */
interface PaymentMediator {
    /**
     * Game data of the items, cleared for an item whose purchase fails.
     */
    val paymentCache: PaymentCache

    /**
     * Where a purchase flow leaves the server's record of its purchase, by transaction key.
     */
    fun getTransactionRecord(): MutableMap<String, TransactionInfo>

    fun getChannelList(activity: Activity, params: PaymentInfoRequestParams, callback: Callback<PaymentChannelInfo>)

    fun showEmbeddedWindow(
        activity: Activity,
        virtualCurrencyName: String,
        params: PaymentInfoRequestParams,
        callback: PaymentManager.PurchaseCallback
    )

    fun purchase(activity: Activity, params: PurchaseRequestParams, callback: PaymentManager.PurchaseCallback)

    fun getEventsPricing(activity: Activity, params: PaymentInfoRequestParams, callback: Callback<PricingEventInfo>)

    fun scanPurchaseInventory(activity: Activity, serverId: Long, roleId: Long, callback: Callback<ScanResult>)

    fun loadEventConfigs(activity: Activity, region: String, activeOnly: Boolean, callback: Callback<List<LessIsMoreEvent>>)

    fun getRebateOptions(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        locale: Locale,
        rebateIds: List<String>,
        callback: Callback<List<RebateOptionItem>>
    )

    fun payEventInit(activity: Activity, params: PurchaseRequestParams, callback: PaymentManager.EventCallback)

    /**
     * A null card id redeems every card of the role.
     */
    fun redeem(activity: Activity, rebateCardId: Long?, serverId: Long, roleId: Long, callback: Callback<RedeemInfo>)

    fun getAppItems(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        locale: Locale,
        itemIds: List<String>,
        callback: Callback<List<AppItem>>
    )

    fun getCountryCode(activity: Activity, callback: Callback<String>)
}
