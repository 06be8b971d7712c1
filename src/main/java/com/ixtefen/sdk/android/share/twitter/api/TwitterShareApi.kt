/*
 * Wraps a Retrofit interface for the Twitter v2 media upload and tweet endpoints in suspend
 * helpers that return Result instead of throwing. Each helper builds the request, runs the call
 * inside runCatchingError, and, except for the append helper, passes the response envelope to
 * unwrapData so that a missing data field becomes a failure. The append, finalize and status calls
 * all identify the upload by a media id in the path or query, and postTweet can attach a media id
 * to the tweet.
 */
package com.ixtefen.sdk.android.share.twitter.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.toRequestBody
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.runCatchingError
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

internal interface TwitterShareApi {

    @POST(MEDIA_UPLOAD + "/initialize")
    suspend fun initMedia(
        @Body request: MediaInitializeRequest
    ): Response<TwitterApiResponse<MediaUploadData>>

    /**
     * Sent as multipart so the media bytes and the segment index travel as separate parts; the
     * response body is not read, hence its Unit type.
     */
    @Multipart
    @POST("$MEDIA_UPLOAD/{id}/append")
    suspend fun appendMedia(
        @Path("id") mediaId: String,
        @Part("media") media: RequestBody,
        @Part("segment_index") segmentIndex: RequestBody
    ): Response<Unit>

    @POST("$MEDIA_UPLOAD/{id}/finalize")
    suspend fun finalizeMedia(
        @Path("id") mediaId: String
    ): Response<TwitterApiResponse<MediaUploadData>>

    /**
     * Status is read through the base upload path with a command query instead of an id path
     * segment; because command comes first and has a default, callers must pass mediaId by name.
     */
    @GET(MEDIA_UPLOAD)
    suspend fun checkMediaStatus(
        @Query("command") command: String = COMMAND_STATUS,
        @Query("media_id") mediaId: String
    ): Response<TwitterApiResponse<MediaUploadData>>

    @POST("/2/tweets")
    suspend fun postTweet(
        @Body tweet: TweetContent
    ): Response<TwitterApiResponse<PostTweetResponse>>

    companion object {
        private const val MEDIA_UPLOAD = "/2/media/upload"

        private const val COMMAND_STATUS = "STATUS"

        // A response without data becomes a server error carrying the first reported error detail.
        private fun <T> Result<TwitterApiResponse<T>>.unwrapData(): Result<T> = when (this) {
            is Result.Success -> {
                // Example: a successful call whose envelope has null data and errors with first
                // detail "x" yields SERVER_ERROR carrying "x"; with null or empty errors the cause
                // message is null.
                val response = data
                val value = response.data
                if (value != null) {
                    Result.Success(value)
                } else {
                    Result.Failure(
                        CommonError.SERVER_ERROR.withCauseMessage(response.errors?.firstOrNull()?.detail)
                    )
                }
            }
            is Result.Failure -> this
        }

        // Exceptions from the call are turned into a Failure before unwrapData runs, so this never
        // throws for a failed request.
        suspend fun TwitterShareApi.initMediaUpload(
            mediaType: String,
            totalBytes: Long,
            mediaCategory: String,
            additionalOwners: List<String>? = null
        ): Result<MediaUploadData> = runCatchingError {
            val request = MediaInitializeRequest(
                mediaCategory = mediaCategory,
                mediaType = mediaType,
                totalBytes = totalBytes,
                additionalOwners = additionalOwners
            )
            initMedia(request).unwrap()
        }.unwrapData()

        suspend fun TwitterShareApi.appendMediaUpload(
            mediaId: String,
            mediaBody: RequestBody,
            segmentIndex: Int
        ): Result<String> {
            // The index is sent as its decimal text, so index 3 becomes the part "3".
            val segmentIndexBody = segmentIndex.toString().toRequestBody()
            // The append response carries nothing useful, so any success collapses to
            // Result.SUCCESS, while a failure is returned unchanged.
            return when (val result = runCatchingError {
                appendMedia(mediaId, mediaBody, segmentIndexBody).unwrap({ }, { "" })
            }) {
                is Result.Success -> Result.SUCCESS
                is Result.Failure -> result
            }
        }

        suspend fun TwitterShareApi.finalizeMediaUpload(
            mediaId: String
        ): Result<MediaUploadData> = runCatchingError {
            finalizeMedia(mediaId).unwrap()
        }.unwrapData()

        suspend fun TwitterShareApi.checkMediaUploadStatus(
            mediaId: String
        ): Result<MediaUploadData> = runCatchingError {
            checkMediaStatus(mediaId = mediaId).unwrap()
        }.unwrapData()

        suspend fun TwitterShareApi.postTweet(
            text: String,
            mediaId: String?
        ): Result<PostTweetResponse> = runCatchingError {
            // mediaId is forwarded as given, null included.
            postTweet(TweetContent(text, mediaId)).unwrap()
        }.unwrapData()
    }
}
