// Stand-in for the IntelliJ Platform's AppExecutorUtil and ThreadingAssertions.
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object AppExecutorUtil {
    /**
     * Each call makes its own threads, unlike the platform's shared application pool.
     */
    @JvmStatic
    fun createBoundedApplicationPoolExecutor(name: String, maxThreads: Int): ExecutorService =
        ThreadPoolExecutor(maxThreads, maxThreads, 1, TimeUnit.MINUTES, LinkedBlockingQueue()) { task ->
            Thread(task, name).apply { isDaemon = true }
        }
}

/** The stand-in has no read-write lock, so every thread may read. */
object ThreadingAssertions {
    @JvmStatic
    fun assertReadAccess() = Unit
}
