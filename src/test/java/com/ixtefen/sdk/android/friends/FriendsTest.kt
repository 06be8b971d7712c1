/*
 * Tests FriendsManager's three loaders against the stub server: in-game friend groups, friends'
 * info by open id, and info for several groups at once. A login is faked by saving an AuthToken
 * into LoginSharedPref. Each callback-style call becomes a Result through await, which pumps the
 * main looper until the callback fires. The stub's answers depend on the saved access token, so
 * two tokens give different friends, and a token the stub refuses gives the token failure.
 */
package com.ixtefen.sdk.android.friends

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.TestApp
import com.ixtefen.sdk.android.friends.model.FriendGroup
import com.ixtefen.sdk.android.friends.model.FriendInfo
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.storage.LoginSharedPref
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.stubs.server.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class FriendsTest {

    private lateinit var server: StubServer
    private lateinit var manager: FriendsManager

    @Before
    fun setUp() {
        server = TestApp.start()
        // The manager is built on a real, resumed Robolectric activity.
        manager = FriendsManager(Robolectric.buildActivity(Activity::class.java).setup().get())
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Stands in for a finished guest login. The loaders' results depend on the token saved here.
     */
    private fun login(accessToken: String) =
        LoginSharedPref.build().saveToken(AuthToken(accessToken, PlatformType.GUEST))

    /**
     * Turns a callback API into a blocking call. The AtomicReference hands the result to the
     * polling loop, which returns as soon as the result is non-null.
     */
    private fun <T> await(call: (Callback<T>) -> Unit): Result<T> {
        val result = AtomicReference<Result<T>>()
        call { result.set(it) }
        return TestApp.awaitMain { result.get() }
    }

    /**
     * A null platformType asks for the groups of every platform.
     */
    private fun groups(platformType: Int? = null) =
        await<List<FriendGroup>> { manager.loadInGameFriendGroups(platformType, it) }.unwrap()

    @Test
    fun inGameFriendGroupsAreThoseOfTheLoginOrOfOnePlatform() {
        login("token-of-player-one")
        val all = groups()
        // Player one's groups come back in this order: Facebook, then Google.
        assertEquals(listOf(PlatformType.FACEBOOK, PlatformType.GOOGLE), all.map { it.platform })
        // In each group, the uids line up one for one with the open ids.
        all.forEach { assertTrue(it.friends.isNotEmpty() && it.uids.size == it.friends.size) }
        // Filtering by GOOGLE gives just the second group, equal to its entry in the full list.
        assertEquals(listOf(all[1]), groups(PlatformType.GOOGLE))
        // another login has other friends
        login("token-of-player-two")
        assertNotEquals(all, groups())
    }

    @Test
    fun friendsInfoIsThatOfTheIdsAsked() {
        login("token-of-player-one")
        val group = groups()[0]
        val info = await<List<FriendInfo>> { manager.loadFriendsInfo(group.friends, it) }.unwrap()
        // Each open id in the group comes back with the uid at the same index.
        assertEquals(group.friends.zip(group.uids).map { FriendInfo(it.first, it.second) }, info)
    }

    @Test
    fun byGroupEachInfoGetsTheUidAtItsOpenIdsPosition() {
        login("token-of-player-one")
        // The server's own uid for open id e, used to check what e gets below.
        val ownUid = await<List<FriendInfo>> { manager.loadFriendsInfo(listOf("e"), it) }.unwrap().single().uid
        val groups = listOf(
            FriendGroup(PlatformType.FACEBOOK, listOf("a", "b"), listOf("1", "2")),
            FriendGroup(PlatformType.GOOGLE, listOf("c"), listOf("3")),
            // one uid short: e is past the end of the uids and keeps the uid the server gave
            FriendGroup(PlatformType.LINE, listOf("d", "e"), listOf("4")),
        )
        val info = await<List<FriendInfo>> { manager.loadFriendsInfoByGroup(groups, it) }.unwrap()
        // Uids are taken by position within each group: a→1, b→2, c→3, d→4. e is at index 1 of a
        // one-uid list and keeps the server's uid.
        assertEquals(listOf("a" to "1", "b" to "2", "c" to "3", "d" to "4", "e" to ownUid), info.map { it.openId to it.uid })
    }

    @Test
    fun withoutAUsableLoginEachGivesTheTokenFailure() {
        val group = FriendGroup(PlatformType.FACEBOOK, listOf("a"), listOf("1"))
        // Runs all three loaders and collects their errors. Each must fail, or the cast throws.
        fun errors() = listOf(
            await<List<FriendGroup>> { manager.loadInGameFriendGroups(callback = it) },
            await<List<FriendInfo>> { manager.loadFriendsInfo(listOf("a"), it) },
            await<List<FriendInfo>> { manager.loadFriendsInfoByGroup(listOf(group), it) },
        ).map { (it as Result.Failure).error }
        // With no token saved, each loader fails with INVALID_LOGIN_STATUS.
        assertEquals(List(3) { LoginError.INVALID_LOGIN_STATUS }, errors())
        // a token the server does not take
        login("expired")
        // The stub refuses "expired", and each loader reports INVALID_TOKEN.
        assertEquals(List(3) { LoginError.INVALID_TOKEN }, errors())
        // Both server endpoints were actually called with the refused token, so the failure came
        // from the server's answer.
        assertTrue(server.requests.containsAll(listOf("GET /friends/api/v1/in-game-friends", "POST /friends/api/v1/friends-info")))
    }
}
