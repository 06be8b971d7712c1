/*
 * Looks up the payment mediator and an optional payment UI launcher through LazyInitializerManager
 * on first access, then keeps each result for later calls.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.component.LazyInitializerManager
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams

internal object PaymentModuleRegistry {
    /**
     * The !! throws when no PaymentMediatorInitializer is found or initialization returns null.
     */
    val paymentMediator: PaymentMediator by lazy {
        LazyInitializerManager.findInitializer(PaymentMediatorInitializer::class.java)
            ?.let { LazyInitializerManager.lazilyInitialize(it) }
            ?.mediatorInstance!!
    }

    /**
     * Stays null when no PaymentUILauncher initializer is registered.
     */
    val paymentUILauncher: PaymentUILauncher? by lazy {
        LazyInitializerManager.findInitializer(PaymentUILauncher::class.java)
            ?.let { LazyInitializerManager.lazilyInitialize(it) }
    }

    fun interface PaymentUILauncher {
        fun start(activity: Activity, transactionKey: String, title: String, params: PaymentInfoRequestParams)
    }
}
