package com.ixtefen.sdk.android.login.pgs.model

import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.login.pgs.api.response.RecallTokenResponse

/**
 * The tokens kept for a recall session.
 */
class RetrieveTokenResponse(
    @SerializedName("tokens") val tokens: List<RecallTokenResponse> = emptyList(),
)

/**
 * The answer to storing a token for a recall session: result code 0 and no error when stored.
 */
class SaveTokenResponse(
    @SerializedName("result_code") val resultCode: Int = 0,
    @SerializedName("error") val error: String = "",
)
