/*
 * Payload handed to the registration web page, pairing the game requirement with the user's
 * verification info under the Gson keys game_requirement and user_requirement.
 */
package com.ixtefen.sdk.android.registration.form.jsInterface.model

import com.ixtefen.sdk.android.registration.form.api.BaseGameRequirementResponse
import com.ixtefen.sdk.android.registration.form.api.BaseUserVerificationInfoResponse
import com.google.gson.annotations.SerializedName

internal class RegistrationRequirement(
    @SerializedName("game_requirement")
    var gameRequirement: BaseGameRequirementResponse,
    @SerializedName("user_requirement")
    var userVerificationInfo: BaseUserVerificationInfoResponse,
)
