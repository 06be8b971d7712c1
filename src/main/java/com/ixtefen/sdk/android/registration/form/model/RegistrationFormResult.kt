/*
 * Outcome given to the caller of the registration form. The secondary constructor builds it
 * straight from the API responses, taking the skip and identify flags from the verification
 * response instead of from the form.
 */
package com.ixtefen.sdk.android.registration.form.model

import com.ixtefen.sdk.android.registration.form.api.BaseGameRequirementResponse
import com.ixtefen.sdk.android.registration.form.api.UserVerificationInfoResponse

class RegistrationFormResult(
    val gameRequirement: GameRequirement,
    val hasUserSkipped: Boolean,
    val hasUserIdentified: Boolean,
    val wasFormDisplayed: Boolean
) {
    constructor(
        gameResponse: BaseGameRequirementResponse,
        userVerificationResponse: UserVerificationInfoResponse,
        wasFormDisplayed: Boolean
    ) : this(
        GameRequirement(gameResponse),
        userVerificationResponse.hasSkipped,
        userVerificationResponse.hasIdentified,
        wasFormDisplayed
    )
}
