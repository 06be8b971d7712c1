/*
 * Loads the signed-in user's friend groups and friend details on the IO dispatcher, in the
 * activity's lifecycle scope. Each load first gets the active token and passes a token failure to
 * the callback unchanged. Group results come back on the main thread. Info results come back on
 * the IO context.
 */
package com.ixtefen.sdk.android.friends

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.friends.api.FriendsApi
import com.ixtefen.sdk.android.friends.model.FriendGroup
import com.ixtefen.sdk.android.friends.model.FriendInfo
import com.ixtefen.sdk.android.http.SecurityApiRegistry
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.login.obtainActiveToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FriendsManager(private val activity: Activity) : CoroutineScope by activity.lifecycleScope {

    companion object {
        /**
         * Runs once when the class is loaded, so the friends endpoints are registered before any
         * manager calls them.
         */
        init {
            SecurityApiRegistry.register(FriendsApi.securityApis())
        }
    }

    @JvmOverloads
    fun loadInGameFriendGroups(platformType: Int? = null, callback: Callback<List<FriendGroup>>) {
        launch(MSDKDispatchers.IO) {
            val listResult = obtainActiveToken().let { result ->
                when (result) {
                    is Result.Success -> FriendsApi.getInAppFriends(result.data.accessToken)
                    is Result.Failure -> result
                }
            }.map { list ->
                list.filter { friend -> platformType == null || friend.platform == platformType }
            }

            withContext(Dispatchers.Main) { callback.onResult(listResult) }
        }
    }

    /**
     * The callback runs in the IO context, not on the main thread.
     */
    fun loadFriendsInfo(openIds: List<String>, callback: Callback<List<FriendInfo>>) {
        launch(MSDKDispatchers.IO) {
            callback.onResult(loadFriendsInfoCoroutine(openIds))
        }
    }

    /**
     * The info of the given open ids, for the active login; a token failure is passed on.
     */
    suspend fun loadFriendsInfoCoroutine(openIds: List<String>): Result<List<FriendInfo>> =
        obtainActiveToken().flatMap { FriendsApi.getFriendsInfo(it.accessToken, openIds) }

    fun loadFriendsInfoByGroup(
        friendGroupList: List<FriendGroup>,
        callback: Callback<List<FriendInfo>>,
    ) {
        // Open ids are joined in group order, and duplicates are kept.
        val openIds = mutableListOf<String>()
        friendGroupList.forEach { openIds.addAll(it.friends) }

        loadFriendsInfo(openIds) {
            if (it is Result.Success) {
                val uids = mutableListOf<String>()
                // The uids are joined in the same order, so pairing only holds if each group's
                // friends and uids line up: groups [a,b]/[u1,u2] and [c]/[u3] give c index 2, so
                // it gets u3.
                friendGroupList.forEach { group -> uids.addAll(group.uids) }
                // Each info gets the uid found at the position of its open id in the requested list.
                val list = it.data.map { friend ->
                    val index = openIds.indexOf(friend.openId)
                    // indexOf takes the first match, so a repeated open id always gets its first
                    // uid. An id that is missing or out of range keeps its own uid.
                    friend.uid = if (index >= 0 && index < uids.size) uids[index] else friend.uid
                    friend
                }
                callback.onResult(Result.Success(list))
            } else {
                // A failure is passed on as it is, on the same context as a success.
                callback.onResult(it)
            }
        }
    }
}
