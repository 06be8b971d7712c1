/*
 * Public view of the user's verification info, copying the status and age group from the API
 * response.
 */
package com.ixtefen.sdk.android.registration.form.model

import com.ixtefen.sdk.android.registration.form.api.UserVerificationInfoResponse

class UserVerificationInfo(
    @VerificationStatus
    val verificationStatus: String,
    val ageGroup: String
) {
    constructor(response: UserVerificationInfoResponse) : this(
        response.verificationStatus, response.ageGroup
    )
}
