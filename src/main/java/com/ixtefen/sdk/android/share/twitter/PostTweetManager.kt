/*
 * Posts a tweet, optionally with one image or video, by running a chunked media upload through the
 * share API before posting. Media goes through init, appending chunks, finalize, polling the
 * processing state and finally posting the tweet. Every step returns a Result and passes the first
 * Failure straight back to the caller. The client's API and the context, which opens the media
 * stream, are the only state the steps share.
 */
package com.ixtefen.sdk.android.share.twitter

import android.content.Context
import android.net.Uri
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.toLongOrElse
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.FileType
import com.ixtefen.sdk.android.share.twitter.api.MediaCategory
import com.ixtefen.sdk.android.share.twitter.api.MediaUploadData
import com.ixtefen.sdk.android.share.twitter.api.MediaUploadState
import com.ixtefen.sdk.android.share.twitter.api.TwitterShareApi.Companion.appendMediaUpload
import com.ixtefen.sdk.android.share.twitter.api.TwitterShareApi.Companion.checkMediaUploadStatus
import com.ixtefen.sdk.android.share.twitter.api.TwitterShareApi.Companion.finalizeMediaUpload
import com.ixtefen.sdk.android.share.twitter.api.TwitterShareApi.Companion.initMediaUpload
import com.ixtefen.sdk.android.share.twitter.api.TwitterShareApi.Companion.postTweet
import com.ixtefen.sdk.android.utils.UriUtils
import com.twitter.sdk.android.core.CustomTwitterApiClient
import kotlinx.coroutines.delay
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.BufferedInputStream

/**
 * Post tweet to twitter
 */
internal class PostTweetManager(
    private val context: Context,
    client: CustomTwitterApiClient
) {

    companion object {
        /**
         * Fallback when UriUtils cannot resolve a MIME type; it is sent to init and also used as
         * each chunk's body media type.
         */
        private const val DEFAULT_MIME_TYPE = "application/octet-stream"
    }

    private val api = client.twitterShareApi

    /**
     * A text-only tweet goes straight to posting with a null mediaId, skipping the upload steps.
     */
    suspend fun postTweet(text: String) = postTweet(text, null)

    suspend fun postTweetWithImage(text: String, imageUri: Uri): Result<Long> {
        val mimeType = UriUtils.getMimeType(imageUri, FileType.IMAGE) ?: DEFAULT_MIME_TYPE
        // An unknown size falls back to 0, which init then receives as the declared total.
        val total = UriUtils.getFileSize(imageUri, FileType.IMAGE) ?: 0L
        return postTweetWithMedia(text, imageUri, mimeType, MediaCategory.TWEET_IMAGE, total)
    }

    suspend fun postTweetWithVideo(text: String, videoUri: Uri): Result<Long> {
        val mimeType = UriUtils.getMimeType(videoUri, FileType.VIDEO) ?: DEFAULT_MIME_TYPE
        val total = UriUtils.getFileSize(videoUri, FileType.VIDEO) ?: 0L
        return postTweetWithMedia(text, videoUri, mimeType, MediaCategory.TWEET_VIDEO, total)
    }

    private suspend fun postTweetWithMedia(
        text: String,
        mediaUri: Uri,
        mimeType: String,
        mediaCategory: String,
        total: Long
    ): Result<Long> {
        // The mediaId returned by init links the later append, finalize and status calls to one
        // upload.
        return when (val mediaResult = api.initMediaUpload(mimeType, total, mediaCategory)) {
            is Result.Success -> appendTweetMediaUpload(text, mediaUri, mediaResult.data.mediaId, mimeType)
            is Result.Failure -> mediaResult
        }
    }

    private suspend fun appendTweetMediaUpload(
        text: String,
        mediaUri: Uri,
        mediaId: String,
        mimeType: String
    ): Result<Long> {
        // If the provider cannot open the Uri, an UNSUPPORTED_OPERATION failure is returned before
        // any chunk is sent.
        val input = context.contentResolver.openInputStream(mediaUri) ?: return Result.Failure(
            CommonError.UNSUPPORTED_OPERATION.withCauseMessage("failed to open input stream")
        )
        val uploadResult = input.use {
            BufferedInputStream(it).use { stream ->
                var segmentIndex = 0
                // Chunks are at most 5 MiB, so a 12 MiB file whose reads fill the buffer goes out
                // as segments 0, 1 and 2 of 5, 5 and 2 MiB.
                val data = ByteArray(5 * 1024 * 1024)
                // Starts as SUCCESS so that an empty stream, whose first read returns -1, goes on
                // to finalize with no segments appended.
                var appendResult: Result<String> = Result.SUCCESS
                do {
                    val bytesRead = stream.read(data)
                    if (bytesRead == -1) break
                    // A read may be shorter than the buffer (the last chunk usually is); the
                    // request body spans only the bytes actually read, and the buffer keeps its
                    // size for later reads.
                    val bytesBody = data.toRequestBody(mimeType.toMediaTypeOrNull(), 0, bytesRead)
                    // The index is incremented after each call, so segments are numbered 0, 1, 2
                    // in the order they are sent.
                    appendResult = api.appendMediaUpload(mediaId, bytesBody, segmentIndex++)
                } while (appendResult !is Result.Failure)
                appendResult
            }
        }
        return when (uploadResult) {
            is Result.Success -> finalizeTweetMediaUpload(text, mediaId)
            is Result.Failure -> uploadResult
        }
    }

    private suspend fun finalizeTweetMediaUpload(
        text: String,
        mediaId: String
    ): Result<Long> {
        return when (val finalizeResult = api.finalizeMediaUpload(mediaId)) {
            is Result.Success ->
                checkTweetMediaUploadState(text, finalizeResult.data)
            is Result.Failure -> finalizeResult
        }
    }

    private suspend fun checkTweetMediaUploadState(
        text: String,
        mediaData: MediaUploadData
    ): Result<Long> {
        var currentData = mediaData
        while (true) {
            // With no processingInfo, no further processing has to be awaited and the tweet is
            // posted at once.
            val processingInfo = currentData.processingInfo ?: break

            if (processingInfo.state == MediaUploadState.SUCCEEDED)
                break

            if (processingInfo.state == MediaUploadState.FAILED) {
                return Result.Failure(CommonError.SERVER_ERROR.withCauseMessage("upload media failed"))
            }

            // Waits as long as the server asks, so checkAfterSecs of 5 means 5000 ms, then polls
            // again; any state other than SUCCEEDED or FAILED keeps the loop going.
            delay(processingInfo.checkAfterSecs * 1000L)

            when (val checkMediaUploadResult = api.checkMediaUploadStatus(currentData.mediaId)){
                is Result.Success -> currentData = checkMediaUploadResult.data
                is Result.Failure -> return checkMediaUploadResult
            }
        }
        return postTweet(text, currentData.mediaId)
    }

    private suspend fun postTweet(text: String, mediaId: String?): Result<Long> {
        // A tweet id that cannot be parsed as a Long still yields Success, carrying -1.
        return when (val postTweetResult = api.postTweet(text, mediaId)) {
            is Result.Success -> Result.Success(postTweetResult.data.id.toLongOrElse(-1))
            is Result.Failure -> postTweetResult
        }
    }
}
