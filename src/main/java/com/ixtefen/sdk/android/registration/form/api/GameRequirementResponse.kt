/*
 * Adds the web_url string, empty by default, to the base game requirement fields.
 */
package com.ixtefen.sdk.android.registration.form.api

import com.google.gson.annotations.SerializedName

class GameRequirementResponse : BaseGameRequirementResponse() {
    @SerializedName("web_url")
    var webUrl: String = ""
}
