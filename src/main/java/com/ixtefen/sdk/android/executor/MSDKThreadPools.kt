package com.ixtefen.sdk.android.executor

import java.util.concurrent.ExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object MSDKThreadPools {

    private val threadCount = AtomicInteger()

    /**
     * Grows with demand, like a cached pool, and lets idle threads go after a minute. The threads
     * are daemons, so they never keep the process alive.
     */
    val default: ExecutorService @JvmName("default") get() = getDefault()

    fun getDefault(): ExecutorService = pool

    private val pool: ExecutorService = ThreadPoolExecutor(
        0, Int.MAX_VALUE, 60L, TimeUnit.SECONDS, SynchronousQueue(),
        ThreadFactory { runnable ->
            Thread(runnable, "msdk-pool-${threadCount.incrementAndGet()}").apply { isDaemon = true }
        }
    )
}
