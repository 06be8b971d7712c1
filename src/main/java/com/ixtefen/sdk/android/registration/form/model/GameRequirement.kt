/*
 * Public copy of the game's registration requirement, holding the age limits and whether
 * registration is required or skippable, built from the API response.
 */
package com.ixtefen.sdk.android.registration.form.model

import com.ixtefen.sdk.android.registration.form.api.BaseGameRequirementResponse

class GameRequirement(
    val isRequired: Boolean,
    val gameMinimumAge: Int,
    val govMinimumAge: Int,
    val isSkippable: Boolean
) {
    constructor(response: BaseGameRequirementResponse) :
            this(response.isRequired, response.gameMinimumAge, response.govMinimumAge, response.isSkippable)
}
