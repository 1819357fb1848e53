/*
 * Provides a main-thread executor that posts onto the main looper, and lazily created shared
 * pools: a single-thread one for file work and a fixed one sized to the processor count, at least
 * two.
 */
package fi.selbenix.common

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object UiThreadExecutor : Executor {
    private val handler = Handler(Looper.getMainLooper())

    override fun execute(command: Runnable) {
        handler.post(command)
    }
}

object ExecutorPool {
    // One thread keeps file writes in order.
    private val fs: ExecutorService by lazy { Executors.newSingleThreadExecutor() }
    private val cpu: ExecutorService by lazy {
        Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors().coerceAtLeast(2))
    }

    fun getFsExecutor(): ExecutorService = fs

    fun getCpuExecutor(): ExecutorService = cpu
}
