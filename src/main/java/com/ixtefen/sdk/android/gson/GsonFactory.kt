/*
 * One shared default Gson for the SDK's JSON, plus a pretty-printing one built once.
 */
package com.ixtefen.sdk.android.gson

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object GsonFactory {
    val gson: Gson @JvmName("gson") get() = getGson()

    private val instance = Gson()

    fun getGson(): Gson = instance

    val prettyGson: Gson = GsonBuilder().setPrettyPrinting().create()
}
