package com.ixtefen.sdk.android.share.facebook.handler

import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.share.exts.getImageUri
import com.ixtefen.sdk.android.share.facebook.model.FacebookShareImageContent

internal class FacebookImageContentHandlerOnLoginSuccess(
    private val shareContent: FacebookShareImageContent,
    private val callback: Callback<String>,
    private val handler: FacebookImageContentHandler,
) {
    suspend operator fun invoke() {
        // One photo per image, in the same order, so the list never needs to grow.
        val photos = ArrayList<SharePhoto>(shareContent.images.size)
        // The index keeps each image's file name distinct, so images do not overwrite each other
        // on disk.
        shareContent.images.forEachIndexed { index, imageContent ->
            val photo = SharePhoto.Builder()
                .setImageUrl(imageContent.getImageUri("facebook_share_image$index"))
                .build()
            photos.add(photo)
        }

        // With no images there is nothing to show, so this fails before any dialog is launched.
        if (photos.isEmpty()) {
            callback.onResult(Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage(null)))
            return
        }

        val facebookShareContent = SharePhotoContent.Builder()
            .setPhotos(photos)
            .setShareHashtag(handler.buildHashtag(shareContent.hashtag))
            .build()
        handler.shareLauncher.launch(facebookShareContent)
    }
}
