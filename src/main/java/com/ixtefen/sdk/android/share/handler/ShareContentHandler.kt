package com.ixtefen.sdk.android.share.handler

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.share.model.ShareContent

/**
 * Shares one kind of content to one platform, from the activity it is built in (before that
 * activity starts, as its result launchers require); the outcome goes to [callback].
 */
abstract class ShareContentHandler<T : ShareContent>(@Suppress("UNUSED_PARAMETER") activity: Activity) {

    var callback: Callback<String>? = null

    /**
     * The content being shared, kept for the steps that finish later (after a login).
     */
    var content: ShareContent? = null

    abstract fun share(content: T)

    /**
     * Keeps the content and shares it; the component built this handler for its type.
     */
    @Suppress("UNCHECKED_CAST")
    fun start(content: ShareContent) {
        this.content = content
        share(content as T)
    }
}
