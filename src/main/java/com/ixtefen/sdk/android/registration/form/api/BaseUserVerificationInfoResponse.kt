/*
 * Gson-mapped identity state of a user: whether they identified or skipped, guardian flag and
 * personal details, each defaulting to false or an empty string when absent.
 */
package com.ixtefen.sdk.android.registration.form.api

import com.google.gson.annotations.SerializedName

open class BaseUserVerificationInfoResponse {
    @SerializedName("has_user_identified")
    var hasIdentified: Boolean = false

    /**
     * `true` when user has previously skipped the form before.
     */
    @SerializedName("has_user_skipped")
    var hasSkipped: Boolean = false

    @SerializedName("is_guardian")
    var isGuardian = false

    @SerializedName("name")
    var name: String = ""

    @SerializedName("mobile")
    var mobile: String = ""

    @SerializedName("date_of_birth")
    var dateOfBirth: String = ""

    @SerializedName("prefill_mobile")
    var prefillMobile: String = ""
}
