package com.ixtefen.sdk.android.payment

/**
 * Lists the Google Play mediator in the manifest, started on first use of PaymentManager.
 */
internal class GooglePlayPaymentMediatorInitializer : PaymentMediatorInitializer() {
    override val mediatorInstance: PaymentMediator = GooglePlayPaymentMediator()
}
