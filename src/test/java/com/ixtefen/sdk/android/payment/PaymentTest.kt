/*
 * Exercises the payment manager and the Google Play payment mediator under Robolectric against a
 * stub server, with a player's token saved before each test so that requests go out as that
 * player. The await and purchase helpers turn callback calls into results by waiting on
 * TestApp.awaitMain until the callback has fired, and payEvent does the same for the two-step
 * event callback. PlayBilling replaces Google Play's billing calls with fixed answers and logs
 * each call so tests can check their order. The file-level purchase function builds Play Purchase
 * objects from JSON. Tests check the results, the mediator's cached game data and the stub
 * server's request log and state.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.ixtefen.example.PlayServicesPresent
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.TestApp
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.storage.LoginSharedPref
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.payment.api.PaymentApi
import com.ixtefen.sdk.android.payment.model.EventInitResult
import com.ixtefen.sdk.android.payment.model.PaymentExtraInfo
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.ScanResult
import com.ixtefen.sdk.android.payment.model.TransactionInfo
import com.ixtefen.sdk.android.utils.EventBus
import com.ixtefen.sdk.android.utils.Events
import com.ixtefen.stubs.server.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PaymentTest {

    private lateinit var server: StubServer
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        server = TestApp.start()
        // Every test begins with a saved token, and the login-less test clears it itself.
        LoginSharedPref.build().saveToken(AuthToken("token-of-a-player", PlatformType.FACEBOOK))
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun purchaseStopsUnpaidAtThePlayServicesCheckAndForgetsTheItemsGameData() {
        // The assertions expect the stub server to turn each requested id into a product id
        // prefixed with gp. and a name tagged with the locale, here en_US.
        val items = await { PaymentManager.getAppItems(activity, 7, 8, Locale.US, listOf("gem100", "gem500"), it) }.unwrap()
        assertEquals(listOf("gp.gem100", "gp.gem500"), items.map { it.productId })
        assertEquals("gem100 (en_US)", items[0].name)
        // Loading items also fills the mediator's payment cache, keyed by the game's item id
        // rather than the product id.
        val cache = PaymentModuleRegistry.paymentMediator.paymentCache
        assertEquals(items[0], cache.getGameData("gem100"))

        // The failed purchase removes only its own item from the cache, so gem500 stays, and the
        // item list remains the only request made.
        val (result, extra) = purchase { PaymentManager.purchase(activity, PurchaseRequestParams(7, 8, "gem100"), it) }
        assertEquals(CommonError.UNSUPPORTED_OPERATION, result.getErrorInfo())
        assertEquals("gem100", extra.itemId)
        assertNull(cache.getGameData("gem100"))
        assertEquals(items[1], cache.getGameData("gem500"))
        assertEquals(listOf("GET /payment/v1/items"), server.requests)
    }

    @Test
    @Config(shadows = [PlayServicesPresent::class])
    fun withPlayServicesThePurchaseGetsTheGameDataAndStopsWhereThePlayStoreIsMissing() {
        // gem300 was never loaded, so the purchase fetches the item list itself before failing at
        // billing, and afterwards the cache holds no entry for it.
        val (result, _) = purchase { PaymentManager.purchase(activity, PurchaseRequestParams(7, 8, "gem300"), it) }
        assertEquals(PaymentError.BILLING_UNAVAILABLE, result.getErrorInfo())
        assertEquals(listOf("GET /payment/v1/items"), server.requests)
        assertNull(PaymentModuleRegistry.paymentMediator.paymentCache.getGameData("gem300"))
    }

    @Test
    @Config(shadows = [PlayServicesPresent::class])
    fun aPaidPurchaseRunsEveryProcessorAndTheServerRecordsIt() {
        // The mediator takes a factory for its billing API, so the test's PlayBilling answers
        // instead of Google Play and records each call.
        val billing = PlayBilling(activity)
        val mediator = GooglePlayPaymentMediator { billing }
        val (result, extra) = purchase { mediator.purchase(activity, PurchaseRequestParams(7, 8, "gem100"), it) }

        val transaction = result.unwrap()
        assertEquals("gem100", transaction.itemId)
        // The order the mediator follows: product details, the owned-purchase check, the billing
        // flow, then closing the connection.
        assertEquals(listOf("details gp.gem100", "purchases", "launch gp.gem100", "end"), billing.calls)
        // Only a paid purchase is posted to the server, which stores it under the transaction id.
        assertEquals(listOf("GET /payment/v1/items", "POST /payment/v1/google/purchases"), server.requests)
        @Suppress("UNCHECKED_CAST")
        val record = (server.state["payment.purchases"] as Map<String, Map<String, String>>)[transaction.transactionId]!!
        // The record links the callback's transaction key to the Play purchase token that the
        // purchase function builds as token- plus the product id.
        assertEquals(extra.transactionKey, record["transaction_key"])
        assertEquals("token-gp.gem100", record["purchase_token"])
        // The mediator's transaction record ends empty, while the item's game data stays cached.
        assertTrue(mediator.getTransactionRecord().isEmpty())
        assertNotNull(mediator.paymentCache.getGameData("gem100"))
    }

    @Test
    @Config(shadows = [PlayServicesPresent::class])
    fun anUnfinishedEarlierPurchaseOrAPendingOneIsNotSaved() {
        // An earlier purchase of the same product in state 0 blocks the new one: the flow stops
        // after the purchases query without launching billing, yet still ends the connection.
        val owned = PlayBilling(activity, owned = listOf(purchase("gp.gem100", state = 0)))
        val (blocked, _) = purchase { GooglePlayPaymentMediator { owned }.purchase(activity, PurchaseRequestParams(7, 8, "gem100"), it) }
        assertEquals(PaymentError.ITEM_ALREADY_OWNED, blocked.getErrorInfo())
        assertEquals(listOf("details gp.gem100", "purchases", "end"), owned.calls)

        // A launched purchase that comes back in state 4 fails with PURCHASE_PENDING, and neither
        // case posts anything to the server.
        val pending = PlayBilling(activity, state = 4)
        val (unpaid, _) = purchase { GooglePlayPaymentMediator { pending }.purchase(activity, PurchaseRequestParams(7, 8, "gem100"), it) }
        assertEquals(PaymentError.PURCHASE_PENDING, unpaid.getErrorInfo())
        assertTrue(server.requests.none { it.startsWith("POST") })
    }

    @Test
    @Config(shadows = [PlayServicesPresent::class])
    fun payEventInitBuysTheEventsItemOnlyOnceTheServerAgrees() {
        // The factory builds a new PlayBilling each time it is called, so its call logs are not
        // shared.
        val mediator = GooglePlayPaymentMediator { PlayBilling(activity) }
        // The fourth argument names the event. The stub server grants lim-tw-1 and answers with
        // that event's rebate id.
        val granted = payEvent(mediator, PurchaseRequestParams(7, 8, "lim-tw-1-a", "lim-tw-1"))
        assertEquals("lim-tw-1-rebate", (granted.first as Result.Success).data.rebateId)
        assertEquals("lim-tw-1-a", granted.second!!.unwrap().itemId)

        // the third event has ended
        val refused = payEvent(mediator, PurchaseRequestParams(7, 8, "lim-tw-3-a", "lim-tw-3"))
        // A refused init ends the flow with INVALID_PARAMETERS, and no purchase is attempted.
        assertEquals(CommonError.INVALID_PARAMETERS, refused.first.getErrorInfo())
        assertNull(refused.second)
    }

    @Test
    fun paymentInformationIsWhatTheServerComputesForTheArguments() {
        // The country code is read first so that the active events can be compared with the
        // player's own region.
        val country = await { PaymentManager.getPaymentCountryCode(activity, it) }.unwrap()
        val channels = await { PaymentManager.getChannelList(activity, PaymentInfoRequestParams(7, 8, "TW", Locale.TAIWAN), it) }.unwrap()
        assertEquals("TW", channels.region)
        // Every channel name ends with the requested locale, zh_TW, which shows the locale reached
        // the server.
        assertTrue(channels.channels.isNotEmpty() && channels.channels.all { it.name.endsWith("(zh_TW)") })

        // without a region: the player's own, active events only
        val active = await { PaymentManager.loadEventConfigs(activity, true, it) }.unwrap()
        // Two active events come back, both in the player's country, and inactive ones are
        // filtered out before the comparison.
        assertEquals(listOf(country, country), active.filter { it.active }.map { it.region })
        val all = await { PaymentManager.loadEventConfigs(activity, "TW", false, it) }.unwrap()
        // With region TW and the active-only flag false, three events come back and the last one
        // is inactive.
        assertEquals(listOf(true, true, false), all.map { it.active })

        val pricing = await { PaymentManager.getEventsPricing(activity, PaymentInfoRequestParams(7, 8, "TW", Locale.TAIWAN), it) }.unwrap()
        // Pricing covers only the active events, in the same order, each listing that event's item
        // ids.
        assertEquals(all.filter { it.active }.map { it.itemIds }, pricing.events.map { event -> event.items.map { it.itemId } })
        assertEquals("TWD", pricing.events[0].items[0].currency)

        // Rebate options are requested for the first event's rebate ids and come back in that
        // order.
        val options = await { PaymentManager.getRebateOptions(activity, 7, 8, Locale.US, all[0].rebateIds, it) }.unwrap()
        assertEquals(all[0].rebateIds, options.map { it.rebateId })
    }

    @Test
    fun scanFindsTheCardsToRedeemAndRedeemUsesThemUp() {
        // NON_REBATE_ITEMS is rejected with INVALID_PARAMETERS before any request is sent.
        val zero = await { PaymentManager.redeem(activity, PaymentManager.NON_REBATE_ITEMS, 7, 8, it) }
        assertEquals(CommonError.INVALID_PARAMETERS, zero.getErrorInfo())
        assertTrue(server.requests.isEmpty())

        // the card of the ended event is left out
        val cards = scan().cards
        assertEquals(2, cards.size)
        val first = await { PaymentManager.redeem(activity, cards[0].rebateCardId, 7, 8, it) }.unwrap()
        // Redeeming one card reports only that card's id.
        assertEquals(listOf(cards[0].rebateCardId), first.rebateCardIds)
        // a card redeemed on this device answers from the cache
        val asked = server.requests.size
        assertEquals(first, await { PaymentManager.redeem(activity, cards[0].rebateCardId, 7, 8, it) }.unwrap())
        assertEquals(asked, server.requests.size)

        // The redeemed card no longer shows in the scan. redeemAll then uses the remaining card,
        // and the scan comes back empty.
        assertEquals(listOf(cards[1]), scan().cards)
        assertEquals(listOf(cards[1].rebateCardId), await { PaymentManager.redeemAll(activity, 7, 8, it) }.unwrap().rebateCardIds)
        assertEquals(emptyList<Any>(), scan().cards)

        // logout clears the cache: the server refuses the used card
        EventBus.sendEvent(Events.LOGOUT)
        assertEquals(CommonError.INVALID_PARAMETERS, await { PaymentManager.redeem(activity, cards[0].rebateCardId, 7, 8, it) }.getErrorInfo())
    }

    @Test
    fun withoutALoginNothingIsAskedAndATokenlessRequestIsRefused() {
        val (page, _) = purchase { PaymentManager.showPurchasePage(activity, "Diamonds", PaymentInfoRequestParams(7, 8), it) }
        // showPurchasePage is refused with UNSUPPORTED_OPERATION even while a token is saved.
        assertEquals(CommonError.UNSUPPORTED_OPERATION, page.getErrorInfo())

        // Saving null removes the token, so the calls that follow fail with INVALID_LOGIN_STATUS
        // before any request.
        LoginSharedPref.build().saveToken(null)
        assertEquals(LoginError.INVALID_LOGIN_STATUS, await { PaymentManager.getPaymentCountryCode(activity, it) }.getErrorInfo())
        val (result, _) = purchase { PaymentManager.purchase(activity, PurchaseRequestParams(7, 8, "gem100"), it) }
        assertEquals(LoginError.INVALID_LOGIN_STATUS, result.getErrorInfo())
        // None of the calls above reached the stub server.
        assertTrue(server.requests.isEmpty())
        // the server's answer to a request without a token maps to the same error
        assertEquals(LoginError.INVALID_LOGIN_STATUS, runBlocking { PaymentApi.getCountryCode(AuthToken("", PlatformType.UNKNOWN)) }.getErrorInfo())
    }

    private fun scan(): ScanResult = await { PaymentManager.scanPurchaseInventory(activity, 7, 8, it) }.unwrap()

    /**
     * The callback stores its value and awaitMain waits until that value is set, which covers
     * callbacks that run at once and those that run later.
     */
    private fun <T : Any> await(call: (Callback<T>) -> Unit): Result<T> {
        var result: Result<T>? = null
        call { result = it }
        return TestApp.awaitMain { result }
    }

    /**
     * Works like await, but for purchase callbacks that also carry PaymentExtraInfo, and it
     * returns both parts together.
     */
    private fun purchase(call: (PaymentManager.PurchaseCallback) -> Unit): Pair<Result<TransactionInfo>, PaymentExtraInfo> {
        var answer: Pair<Result<TransactionInfo>, PaymentExtraInfo>? = null
        call(object : PaymentManager.PurchaseCallback {
            override fun onResult(result: Result<TransactionInfo>, extra: PaymentExtraInfo) {
                answer = result to extra
            }
        })
        return TestApp.awaitMain { answer }
    }

    /**
     * The init result, and the purchase's when it came (a refused init is the end).
     */
    private fun payEvent(mediator: PaymentMediator, params: PurchaseRequestParams): Pair<Result<EventInitResult>, Result<TransactionInfo>?> {
        var init: Result<EventInitResult>? = null
        var purchase: Result<TransactionInfo>? = null
        mediator.payEventInit(activity, params, object : PaymentManager.EventCallback {
            override fun onInitResult(result: Result<EventInitResult>) {
                init = result
            }

            override fun onResult(result: Result<TransactionInfo>, extra: PaymentExtraInfo) {
                purchase = result
            }
        })
        // Waits for the init result and, if init succeeded, also for the purchase, so a failed
        // init returns at once without one.
        TestApp.awaitMain { init?.takeIf { it is Result.Failure || purchase != null } }
        // init is always set once the wait ends, so the !! holds, while purchase stays null after
        // a refused init.
        return init!! to purchase
    }

    /**
     * Google Play's answers for a user who pays (purchase state 0) or whose payment is pending (4),
     * holding the given earlier purchases.
     */
    private class PlayBilling(context: Context, val owned: List<Purchase> = emptyList(), val state: Int = 0) : GoogleBillingAPI(context) {
        /**
         * Each overridden call appends an entry here, and tests compare the entries in order.
         */
        val calls = mutableListOf<String>()

        /**
         * The String constructor is reached by reflection with access forced, so a ProductDetails
         * with a fixed one-time price can be built for any product id.
         */
        override suspend fun queryProductDetails(productId: String): Result<ProductDetails> {
            calls += "details $productId"
            val json = """{"productId":"$productId","type":"inapp","title":"t","name":"n","description":"d",
                "oneTimePurchaseOfferDetails":{"priceAmountMicros":990000,"priceCurrencyCode":"SGD","formattedPrice":"0.99"}}"""
            return Result.Success(ProductDetails::class.java.getDeclaredConstructor(String::class.java)
                .apply { isAccessible = true }.newInstance(json))
        }

        /**
         * Returns the owned list passed to the constructor, which is empty unless a test supplies
         * one.
         */
        override suspend fun queryPurchases(): Result<List<Purchase>> = Result.Success(owned).also { calls += "purchases" }

        override suspend fun launchBillingFlow(activity: Activity, productDetails: ProductDetails): Result<List<Purchase>> {
            calls += "launch ${productDetails.productId}"
            // Every launch returns one purchase of the launched product, in the state passed to
            // the constructor.
            return Result.Success(listOf(purchase(productDetails.productId, state)))
        }

        /**
         * Records the close so tests can check that the connection ends on both success and
         * refusal.
         */
        override fun endConnection() {
            calls += "end"
        }
    }
}

/**
 * Builds a Play Purchase from JSON with a fixed signature. Its order id and token come from the
 * product id, so gp.gem100 gives order id GPA.gp.gem100 and token token-gp.gem100.
 */
private fun purchase(productId: String, state: Int) = Purchase(
    """{"orderId":"GPA.$productId","productId":"$productId","purchaseToken":"token-$productId","purchaseState":$state}""", "signature"
)
