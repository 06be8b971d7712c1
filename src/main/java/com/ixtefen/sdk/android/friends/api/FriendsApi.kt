/*
 * Calls the two friends endpoints on the COMMON API host. The interface declares the Retrofit
 * requests; its companion wraps each call in runCatchingError and unwrap to get a Result, and
 * hands tokenError to transform so the server's "error_token" answer becomes INVALID_TOKEN. Both
 * paths are returned by securityApis, the list of requests that get signed.
 */
package com.ixtefen.sdk.android.friends.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.friends.model.FriendGroup
import com.ixtefen.sdk.android.friends.model.FriendInfo
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.model.DataResponse
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.model.transform
import com.ixtefen.sdk.android.runCatchingError
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The leading slash makes Retrofit resolve each path from the host's root, dropping any path the
 * base URL has.
 */
private const val IN_GAME_FRIENDS = "/friends/api/v1/in-game-friends"
private const val FRIENDS_INFO = "/friends/api/v1/friends-info"

internal interface FriendsApi {

    @GET(IN_GAME_FRIENDS)
    suspend fun getInAppFriends(@Query("access_token") accessToken: String): Response<DataResponse<List<FriendGroup>>>

    /**
     * The open ids go comma-separated in one field.
     */
    @FormUrlEncoded
    @POST(FRIENDS_INFO)
    suspend fun getFriendsInfo(
        @Field("access_token") accessToken: String,
        @Field("open_ids") openIds: String,
    ): Response<DataResponse<List<FriendInfo>>>

    companion object {
        // A getter, not a stored value: each access builds a new Retrofit and client, so changed
        // configs or hosts apply to the next call.
        private val api: FriendsApi get() = RetrofitFactory.getRetrofit(ApiHostType.COMMON).create(FriendsApi::class.java)

        /**
         * Paths of the requests that must be signed (SecurityApiRegistry).
         */
        fun securityApis(): List<String> = listOf(IN_GAME_FRIENDS, FRIENDS_INFO)

        suspend fun getInAppFriends(accessToken: String): Result<List<FriendGroup>> =
            runCatchingError { api.getInAppFriends(accessToken).unwrap() }.transform(::tokenError)

        // Example: ids [a, b, c] go as the single field open_ids=a,b,c; an empty list sends an
        // empty field.
        suspend fun getFriendsInfo(accessToken: String, openIds: List<String>): Result<List<FriendInfo>> =
            runCatchingError { api.getFriendsInfo(accessToken, openIds.joinToString(",")).unwrap() }.transform(::tokenError)

        // An access token the server does not take is INVALID_TOKEN; other errors are SERVER_ERROR.
        private fun tokenError(response: DataResponse<*>): MSDKError? =
            if (response.error == "error_token") LoginError.INVALID_TOKEN else null
    }
}
