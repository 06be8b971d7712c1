package com.ixtefen.sdk.android.jsInterface

/**
 * An object exposed to the pages of the SDK's web views under [name].
 */
interface JsInterface {
    val name: String
}
