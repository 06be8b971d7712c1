/*
 * Gson-mapped game requirement flags and minimum ages, defaulting to not skippable, not required
 * and zero ages when fields are absent.
 */
package com.ixtefen.sdk.android.registration.form.api

import com.google.gson.annotations.SerializedName

open class BaseGameRequirementResponse {
    @SerializedName("is_skippable")
    var isSkippable: Boolean = false

    @SerializedName("is_form_required")
    var isRequired: Boolean = false

    @SerializedName("gov_min_age")
    var govMinimumAge: Int = 0

    @SerializedName("game_min_age")
    var gameMinimumAge: Int = 0
}
