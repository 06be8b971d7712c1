/*
 * Extends user verification info with verification status and age group strings, both empty by
 * default.
 */
package com.ixtefen.sdk.android.registration.form.api

import com.google.gson.annotations.SerializedName

class UserVerificationInfoResponse : BaseUserVerificationInfoResponse() {
    @SerializedName("verification_status")
    var verificationStatus: String = ""

    @SerializedName("age_group")
    var ageGroup: String = ""
}
