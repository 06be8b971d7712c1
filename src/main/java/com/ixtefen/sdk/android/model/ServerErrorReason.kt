/*
 * Groups three server error reason strings as constants in a source-only annotation that may mark
 * functions, properties, parameters and local variables holding such reasons.
 */
package com.ixtefen.sdk.android.model

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Retention(AnnotationRetention.SOURCE)
@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.LOCAL_VARIABLE
)
annotation class ServerErrorReason {
    companion object {
        const val SERVER_ERROR = "server_error"
        const val ERROR_PARAMS = "error_params"
        const val ERROR_SCOPE = "error_scope"
    }
}
