package com.ixtefen.sdk.android.executor

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

object MSDKDispatchers {
    /**
     * Blocking work (network, disk) runs on the SDK's own pool.
     */
    val IO: CoroutineDispatcher = MSDKThreadPools.default.asCoroutineDispatcher()
}
