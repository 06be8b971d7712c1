package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import kotlinx.coroutines.CancellationException

internal class PaymentFlow(
    private val context: PurchaseContext
) {

    private fun buildProcessors(context: PurchaseContext): List<PaymentProcessor> {
        // Order matters: a processor runs only if every earlier one succeeded, so billing is
        // launched only after the product details query and the eligibility check pass, and
        // billing info is saved only after launch.
        return listOf(
            CheckGooglePlayServiceProcessor(context),
            ValidateGameDataProcessor(context),
            QueryProductDetailsProcessor(context),
            ValidatePurchaseEligibilityProcessor(context),
            LaunchBillingFlowProcessor(context),
            SaveBillingInfoProcessor(context),
            // Add next processors here...
        )
    }

    /**
     * Initiates the payment flow by sequentially executing all configured processors.
     * Executes each processor in order, stopping immediately if any processor fails.
     *
     * @return Result<String> indicating success or failure (with error details)
     */
    suspend fun initiate(): Result<String> {
        return try {
            // Fresh processor instances are built on each call, all sharing this flow's context.
            buildProcessors(context).forEach { processor ->
                processor.preExecute()
                val res = processor.execute(context.params)
                // postExecute also runs for the processor that failed, but it is skipped when
                // execute throws.
                processor.postExecute()
                if (res is Result.Failure) {
                    // Both failure paths clear the cached game data for this itemId; success
                    // leaves it in place.
                    context.mediator.paymentCache.clearGameData(context.params.itemId)
                    // Non-local return from the inline forEach exits initiate with this
                    // processor's failure, so later processors never run.
                    return res // Stop immediately if processor fails
                }
            }
            Result.SUCCESS // All processors completed successfully
        } catch (e: CancellationException) {
            // A cancelled coroutine stops here, with no payment result.
            throw e
        } catch (e: Exception) {
            context.mediator.paymentCache.clearGameData(context.params.itemId)
            // Any other Exception from preExecute, execute or postExecute becomes UNKNOWN_ERROR
            // carrying its message.
            Result.Failure(CommonError.UNKNOWN_ERROR.withCauseMessage(e.message))
        }
    }

    companion object {
        /**
         * Factory method to create a new PaymentFlow instance with the necessary context.
         *
         * @param activity Activity context for UI operations
         * @param transactionKey Unique key for this purchase transaction
         * @param mediator Payment mediator, also the source of the transaction record
         * @param token Authentication token
         * @param params Purchase request parameters
         * @param billingApi Google Play billing operations
         * @return Configured PaymentFlow instance ready to initiate the payment flow
         */
        fun create(
            activity: Activity,
            transactionKey: String,
            mediator: PaymentMediator,
            token: AuthToken,
            params: PurchaseRequestParams,
            billingApi: GoogleBillingAPI
        ) = PaymentFlow(
            PurchaseContext(
                activity = activity,
                transactionKey = transactionKey,
                mediator = mediator,
                token = token,
                params = params,
                billingApi = billingApi,
                transactionRecord = mediator.getTransactionRecord()
            )
        )
    }
}
