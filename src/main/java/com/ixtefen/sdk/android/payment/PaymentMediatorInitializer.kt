package com.ixtefen.sdk.android.payment

import android.content.Context
import androidx.startup.Initializer
import com.ixtefen.sdk.android.MSDKInitializer
import com.ixtefen.sdk.android.payment.storage.RedeemCache
import com.ixtefen.sdk.android.utils.EventBus
import com.ixtefen.sdk.android.utils.Events

/**
 * androidx.startup runs this only after MSDKInitializer. Each subclass supplies the mediator
 * instance.
 */
abstract class PaymentMediatorInitializer : Initializer<PaymentMediatorInitializer> {
    abstract val mediatorInstance: PaymentMediator

    override fun create(context: Context): PaymentMediatorInitializer {
        // Each create call adds one listener. LOGOUT clears the redeem cache and every other
        // event is ignored. CONTINUE lets later listeners see the event too.
        EventBus.register {
            when (it) {
                Events.LOGOUT -> {
                    RedeemCache().clearRedeemCache()
                }
            }
            EventBus.EventResult.CONTINUE
        }

        // Returns itself so the registry can read mediatorInstance from the initialized result.
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(
            MSDKInitializer::class.java
        )
    }
}
