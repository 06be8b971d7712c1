/*
 * Holds the settings for a web login page (base URL, redirect URI, extra query parameters and two
 * button flags) and combines them with the caller's LoginParams to build the authorization URL. It
 * is Parcelable so it can travel as an Intent extra. writeToParcel and CREATOR.createFromParcel
 * must handle the fields in the same order: url, redirectUri, the entry count with its key/value
 * pairs, then the two flags.
 */
package com.ixtefen.sdk.android.login.web.model

import android.os.Parcel
import android.os.Parcelable
import com.ixtefen.sdk.android.exts.asMutableMap
import com.ixtefen.sdk.android.exts.toUrlParams
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.model.LoginParams
import java.util.LinkedHashMap

class WebAuthConfig(
    val url: String,
    val redirectUri: String,
    private val params: Map<String, String>,
    val enableBackButton: Boolean = false,
    val enableCloseButton: Boolean = false,
) : Parcelable {

    /**
     * Starts from the configured params and then puts the fixed keys, so any caller entry with the
     * same key is replaced. For LoginScenario.NORMAL the result has create_grant=true; any other
     * scenario gets create_grant=false plus grant=true.
     */
    private fun toUrlParams(loginParams: LoginParams): String = params.asMutableMap().apply {
        val scenario = LoginScenario.from(loginParams)
        when (scenario) {
            LoginScenario.NORMAL -> put("create_grant", "true")
            else -> {
                put("create_grant", "false")
                put("grant", "true")
            }
        }
        // login_scenario, redirect_uri and response_type=code are put on every call, whatever the
        // scenario.
        put("login_scenario", scenario.value)
        put("redirect_uri", redirectUri)
        put("response_type", "code")
    }.toUrlParams()

    /**
     * The encoded parameter string is appended directly to url, with no separator added here.
     */
    fun toAuthUrl(loginParams: LoginParams) = url + toUrlParams(loginParams)

    override fun describeContents(): Int = 0

    /**
     * Booleans are written as ints 1 or 0, and each map entry as a key string followed by its
     * value string.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeString(redirectUri)
        dest.writeInt(params.size)
        for ((key, value) in params) {
            dest.writeString(key)
            dest.writeString(value)
        }
        dest.writeInt(if (enableBackButton) 1 else 0)
        dest.writeInt(if (enableCloseButton) 1 else 0)
    }

    @Suppress("unused")
    companion object CREATOR : Parcelable.Creator<WebAuthConfig> {
        // Entries are read back exactly as written, without null checks.
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel) = WebAuthConfig(
            url = requireNotNull(parcel.readString()),
            redirectUri = requireNotNull(parcel.readString()),
            params = parcel.readInt().let { size ->
                LinkedHashMap<String?, String?>(size).also { target ->
                    repeat(size) {
                        // Kotlin evaluates the index before the assigned value, so the key string
                        // is read before its value, matching the write order. LinkedHashMap keeps
                        // the entries in the order they were written.
                        target[parcel.readString()] = parcel.readString()
                    }
                } as Map<String, String>
            },
            enableBackButton = parcel.readInt() != 0,
            enableCloseButton = parcel.readInt() != 0,
        )

        override fun newArray(size: Int): Array<WebAuthConfig?> = arrayOfNulls(size)
    }
}
