/*
 * Restricts String values to the four verification states below; the annotation is kept only in
 * source, so it guides lint checks and leaves no trace at runtime.
 */
package com.ixtefen.sdk.android.registration.form.model

import androidx.annotation.StringDef

@Retention(AnnotationRetention.SOURCE)
@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.LOCAL_VARIABLE
)
@StringDef(
    VerificationStatus.UNVERIFIED,
    VerificationStatus.VERIFYING,
    VerificationStatus.VERIFIED_SUCCESS,
    VerificationStatus.VERIFIED_FAILED
)
annotation class VerificationStatus {
    companion object {
        const val UNVERIFIED = "UNVERIFIED"
        const val VERIFYING = "VERIFYING"
        const val VERIFIED_SUCCESS = "VERIFIED_SUCCESS"
        const val VERIFIED_FAILED = "VERIFIED_FAILED"
    }
}
