package com.ixtefen.sdk.android.share.model

import android.os.Parcel
import android.os.Parcelable

/**
 * What a game shares; parcelable, so it travels to the screen the share runs in.
 */
interface ShareContent : Parcelable

/**
 * The CREATOR of a content class, reading what its writeToParcel wrote.
 */
internal inline fun <reified T> creator(crossinline create: (Parcel) -> T) = object : Parcelable.Creator<T> {
    override fun createFromParcel(source: Parcel): T = create(source)

    override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)
}

/**
 * A content written into the parcel with writeParcelable.
 */
@Suppress("DEPRECATION")
internal inline fun <reified T : Parcelable> Parcel.readContent(): T? = readParcelable(T::class.java.classLoader)
