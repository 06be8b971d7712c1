package com.ixtefen.sdk.android.payment

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams

/**
 * One step of PaymentFlow; a Failure from execute ends the flow.
 */
internal interface PaymentProcessor {
    fun preExecute() {
        Logger.d("payment: ${javaClass.simpleName} starts")
    }

    suspend fun execute(params: PurchaseRequestParams): Result<*>

    fun postExecute() {
        Logger.d("payment: ${javaClass.simpleName} ends")
    }
}
