package com.zendelix.sdk

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * An SDK call that yields a T: run it blocking with [execute], or off the main thread with
 * [async], which hands the result to the listener on the main looper. The result is null when the
 * call failed.
 */
public abstract class BaseRequest<T> {

    private val cancelled = AtomicBoolean(false)

    /** Runs the call on this thread; null when it failed. */
    public abstract fun execute(): T?

    public fun async(listener: ResultListener<T>) {
        EXECUTOR.execute {
            val result = try {
                execute()
            } catch (e: Exception) {
                null
            }
            if (!cancelled.get()) {
                MAIN.post {
                    if (!cancelled.get()) listener.onResult(result)
                }
            }
        }
    }

    /** A cancelled request delivers no result. */
    public open fun cancel() {
        cancelled.set(true)
    }

    internal companion object {
        private val count = AtomicInteger()

        val EXECUTOR: ExecutorService = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "oa-sdk-" + count.incrementAndGet()).apply { isDaemon = true }
        }

        private val MAIN: Handler by lazy { Handler(Looper.getMainLooper()) }
    }
}

/** A request that runs a piece of work. */
internal class BlockRequest<T>(private val block: () -> T?) : BaseRequest<T>() {
    override fun execute(): T? = block()
}
