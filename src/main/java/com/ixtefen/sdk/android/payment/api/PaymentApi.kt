/*
 * Declares the payment server's Retrofit endpoints and, in the companion, the suspend functions
 * that the payment code calls instead. Each companion function fills an endpoint's arguments from
 * an AuthToken and the caller's parameters, leaves app_id to its default from MetaDataProvider,
 * and hands the call to request. request runs the call on MSDKDispatchers.IO, unwraps the
 * DataResponse, and turns a thrown exception or a server error into a Result.Failure, so callers
 * get a Result and never a raw Response. GET endpoints send the token as a query parameter, and
 * POST endpoints send it as a form field.
 */
package com.ixtefen.sdk.android.payment.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.getError
import com.ixtefen.sdk.android.model.DataResponse
import com.ixtefen.sdk.android.model.transform
import com.ixtefen.sdk.android.payment.model.AppItem
import com.ixtefen.sdk.android.payment.model.EventInitResult
import com.ixtefen.sdk.android.payment.model.LessIsMoreEvent
import com.ixtefen.sdk.android.payment.model.PaymentChannelInfo
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.PricingEventInfo
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.RebateCard
import com.ixtefen.sdk.android.payment.model.RebateOptionItem
import com.ixtefen.sdk.android.payment.model.RedeemInfo
import com.ixtefen.sdk.android.payment.model.TransactionInfo
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.utils.LocaleUtils
import com.ixtefen.sdk.android.utils.MetaDataProvider
import kotlinx.coroutines.withContext
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import java.util.Locale

/**
 * The payment server (MSHOP host); every request carries the app id and the login token. Lists
 * of ids go as one comma-separated parameter.
 */
internal interface PaymentApi {

    /**
     * The channel list depends on the role as well as on its region and locale; the locale arrives
     * as the string that Locale.tag() builds.
     */
    @GET("/payment/v1/channels")
    suspend fun getChannelList(
        @Query("access_token") accessToken: String,
        @Query("server_id") serverId: Long,
        @Query("role_id") roleId: Long,
        @Query("region") region: String,
        @Query("locale") locale: String,
        @Query("app_id") appId: Int = MetaDataProvider.appIdInt,
    ): Response<DataResponse<PaymentChannelInfo>>

    /**
     * item_ids holds every requested id in one string; ValidateGameDataProcessor asks for a single
     * id and picks the matching item from the returned list.
     */
    @GET("/payment/v1/items")
    suspend fun getAppItems(
        @Query("access_token") accessToken: String,
        @Query("server_id") serverId: Long,
        @Query("role_id") roleId: Long,
        @Query("locale") locale: String,
        @Query("item_ids") itemIds: String,
        @Query("app_id") appId: Int = MetaDataProvider.appIdInt,
    ): Response<DataResponse<List<AppItem>>>

    /**
     * Only the token and the app id are sent here; no server or role is included.
     */
    @GET("/payment/v1/country")
    suspend fun getCountryCode(
        @Query("access_token") accessToken: String,
        @Query("app_id") appId: Int = MetaDataProvider.appIdInt,
    ): Response<DataResponse<String>>

    /**
     * The request is form-encoded, so every field goes in the body. order_id may be null, and
     * Retrofit then leaves that field out.
     */
    @FormUrlEncoded
    @POST("/payment/v1/google/purchases")
    suspend fun savePurchase(
        @Field("access_token") accessToken: String,
        @Field("transaction_key") transactionKey: String,
        @Field("server_id") serverId: Long,
        @Field("role_id") roleId: Long,
        @Field("item_id") itemId: String,
        @Field("event_id") eventId: String,
        @Field("product_id") productId: String,
        @Field("order_id") orderId: String?,
        @Field("purchase_token") purchaseToken: String,
        @Field("app_id") appId: Int = MetaDataProvider.appIdInt,
    ): Response<DataResponse<TransactionInfo>>

    /**
     * region selects the region's events, and active_only is sent as true or false.
     */
    @GET("/payment/v1/events")
    suspend fun getEventConfigs(
        @Query("access_token") accessToken: String,
        @Query("region") region: String,
        @Query("active_only") activeOnly: Boolean,
        @Query("app_id") appId: Int = MetaDataProvider.appIdInt,
    ): Response<DataResponse<List<LessIsMoreEvent>>>

    @GET("/payment/v1/events/pricing")
    suspend fun getEventsPricing(
        @Query("access_token") accessToken: String,
        @Query("server_id") serverId: Long,
        @Query("role_id") roleId: Long,
        @Query("region") region: String,
        @Query("locale") locale: String,
        @Query("app_id") appId: Int = MetaDataProvider.appIdInt,
    ): Response<DataResponse<PricingEventInfo>>

    /**
     * Sends the item and the event only, with no locale or purchase details; a successful answer
     * lets the mediator's payEventInit go on to a purchase.
     */
    @FormUrlEncoded
    @POST("/payment/v1/events/init")
    suspend fun payEventInit(
        @Field("access_token") accessToken: String,
        @Field("server_id") serverId: Long,
        @Field("role_id") roleId: Long,
        @Field("item_id") itemId: String,
        @Field("event_id") eventId: String,
        @Field("app_id") appId: Int = MetaDataProvider.appIdInt,
    ): Response<DataResponse<EventInitResult>>

    /**
     * rebate_ids is joined with commas, the same way as item_ids.
     */
    @GET("/payment/v1/rebates/options")
    suspend fun getRebateOptions(
        @Query("access_token") accessToken: String,
        @Query("server_id") serverId: Long,
        @Query("role_id") roleId: Long,
        @Query("locale") locale: String,
        @Query("rebate_ids") rebateIds: String,
        @Query("app_id") appId: Int = MetaDataProvider.appIdInt,
    ): Response<DataResponse<List<RebateOptionItem>>>

    /**
     * Returns every card of the role, redeemed or not; the mediator's scanPurchaseInventory
     * filters them.
     */
    @GET("/payment/v1/rebates/cards")
    suspend fun getRebateCards(
        @Query("access_token") accessToken: String,
        @Query("server_id") serverId: Long,
        @Query("role_id") roleId: Long,
        @Query("app_id") appId: Int = MetaDataProvider.appIdInt,
    ): Response<DataResponse<List<RebateCard>>>

    /**
     * Without a card id (Retrofit leaves a null field out) every card of the role is redeemed.
     */
    @FormUrlEncoded
    @POST("/payment/v1/rebates/redeem")
    suspend fun redeem(
        @Field("access_token") accessToken: String,
        @Field("server_id") serverId: Long,
        @Field("role_id") roleId: Long,
        @Field("rebate_card_id") rebateCardId: Long?,
        @Field("app_id") appId: Int = MetaDataProvider.appIdInt,
    ): Response<DataResponse<RedeemInfo>>

    companion object {
        // The getter runs on each access, so each request asks RetrofitFactory for the MSHOP
        // Retrofit and creates a service from it.
        private val retrofit: PaymentApi
            get() = RetrofitFactory.getRetrofit(ApiHostType.MSHOP).create(PaymentApi::class.java)

        /**
         * Runs a request off the main thread; the server's error codes map as for login (1003:
         * the token is not valid).
         */
        private suspend fun <T : Any> request(call: suspend PaymentApi.() -> Response<DataResponse<T>>): Result<T> =
            withContext(MSDKDispatchers.IO) {
                // runCatchingError catches whatever the call or unwrap throws; transform then uses
                // getError to turn a server error into the SDK's error.
                runCatchingError { retrofit.call().unwrap() }.transform<T> { it.getError() }
            }

        // The string form of the locale comes from LocaleUtils.convertToString, the same for every
        // endpoint that sends one.
        private fun Locale.tag() = LocaleUtils.convertToString(this)

        suspend fun getChannelList(token: AuthToken, params: PaymentInfoRequestParams) = request {
            getChannelList(token.accessToken, params.serverId, params.roleId, params.region, params.locale.tag())
        }

        // The ids are joined in the given order, so ["a", "b"] is sent as "a,b".
        suspend fun getAppItems(token: AuthToken, serverId: Long, roleId: Long, locale: Locale, itemIds: List<String>) = request {
            getAppItems(token.accessToken, serverId, roleId, locale.tag(), itemIds.joinToString(","))
        }

        suspend fun getCountryCode(token: AuthToken) = request { getCountryCode(token.accessToken) }

        suspend fun savePurchase(
            token: AuthToken,
            transactionKey: String,
            params: PurchaseRequestParams,
            productId: String,
            orderId: String?,
            purchaseToken: String,
        ) = request {
            // The arguments are positional and must follow the endpoint's order: the event id
            // comes before the product id, and the order id comes before the purchase token.
            savePurchase(
                token.accessToken, transactionKey, params.serverId, params.roleId, params.itemId,
                params.eventId, productId, orderId, purchaseToken,
            )
        }

        suspend fun getEventConfigs(token: AuthToken, region: String, activeOnly: Boolean) = request {
            getEventConfigs(token.accessToken, region, activeOnly)
        }

        suspend fun getEventsPricing(token: AuthToken, params: PaymentInfoRequestParams) = request {
            getEventsPricing(token.accessToken, params.serverId, params.roleId, params.region, params.locale.tag())
        }

        // The item and event come from the purchase parameters, the same ones the purchase that
        // may follow uses.
        suspend fun payEventInit(token: AuthToken, params: PurchaseRequestParams) = request {
            payEventInit(token.accessToken, params.serverId, params.roleId, params.itemId, params.eventId)
        }

        suspend fun getRebateOptions(token: AuthToken, serverId: Long, roleId: Long, locale: Locale, rebateIds: List<String>) =
            request { getRebateOptions(token.accessToken, serverId, roleId, locale.tag(), rebateIds.joinToString(",")) }

        suspend fun getRebateCards(token: AuthToken, serverId: Long, roleId: Long) = request {
            getRebateCards(token.accessToken, serverId, roleId)
        }

        suspend fun redeem(token: AuthToken, serverId: Long, roleId: Long, rebateCardId: Long?) = request {
            redeem(token.accessToken, serverId, roleId, rebateCardId)
        }
    }
}
