package com.ixtefen.sdk.android.payment.storage

import com.ixtefen.sdk.android.payment.model.AppItem
import java.util.concurrent.ConcurrentHashMap

/**
 * The game data of the items the game has looked up, for the life of the process: the server's
 * AppItem, with the Google Play product, by item id.
 */
class PaymentCache {
    private val gameData = ConcurrentHashMap<String, AppItem>()

    internal fun getGameData(itemId: String): AppItem? = gameData[itemId]

    internal fun saveGameData(item: AppItem) {
        gameData[item.itemId] = item
    }

    /**
     * Forgets an item's game data, so the next purchase of it asks the server again.
     */
    fun clearGameData(itemId: String) {
        gameData.remove(itemId)
    }
}
