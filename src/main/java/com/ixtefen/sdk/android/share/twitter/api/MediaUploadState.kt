/*
 * Lists the allowed upload-state strings as a source-retained StringDef annotation. Lint then
 * checks that annotated properties, parameters, functions and locals use one of these five
 * constants. The annotation is gone after compilation, so at runtime the field is a plain String
 * and Gson stores whatever text the JSON holds.
 */
package com.ixtefen.sdk.android.share.twitter.api

import androidx.annotation.StringDef
import com.ixtefen.sdk.android.share.twitter.api.MediaUploadState.Companion.FAILED
import com.ixtefen.sdk.android.share.twitter.api.MediaUploadState.Companion.IN_PROGRESS
import com.ixtefen.sdk.android.share.twitter.api.MediaUploadState.Companion.PENDING
import com.ixtefen.sdk.android.share.twitter.api.MediaUploadState.Companion.SUCCEEDED
import com.ixtefen.sdk.android.share.twitter.api.MediaUploadState.Companion.UNKNOWN
import kotlin.annotation.AnnotationRetention.SOURCE
import kotlin.annotation.AnnotationTarget.FUNCTION
import kotlin.annotation.AnnotationTarget.LOCAL_VARIABLE
import kotlin.annotation.AnnotationTarget.PROPERTY
import kotlin.annotation.AnnotationTarget.VALUE_PARAMETER

@StringDef(
    PENDING,
    IN_PROGRESS,
    SUCCEEDED,
    FAILED,
    UNKNOWN
)
@Retention(SOURCE)
@Target(
    FUNCTION,
    PROPERTY,
    VALUE_PARAMETER,
    LOCAL_VARIABLE
)
annotation class MediaUploadState {
    companion object {
        const val PENDING = "pending"
        const val IN_PROGRESS = "in_progress"
        const val SUCCEEDED = "succeeded"
        const val FAILED = "failed"
        /**
         * MediaUploadProcessingInfo uses this as its state until a parsed value replaces it.
         */
        const val UNKNOWN = "unknown"
    }
}
