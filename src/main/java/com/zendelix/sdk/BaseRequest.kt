package com.zendelix.sdk

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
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

    /** The entry point whose cancel() also cancels this request; set by the modules. */
    internal var owner: OABase? = null

    /** Runs the call on this thread; null when it failed. */
    public abstract fun execute(): T?

    /** A null listener runs the call for its effect only. */
    public fun async(listener: ResultListener<T>?) {
        owner?.started(this)
        EXECUTOR.execute {
            val result = try {
                execute()
            } catch (e: Exception) {
                null
            }
            if (!cancelled.get()) {
                MAIN.post {
                    if (!cancelled.get()) listener?.onResult(result)
                }
            }
        }
    }

    /**
     * A request that runs this one and then the one that [next] makes of its result; null when
     * either yields null.
     */
    public fun <R> chain(next: (T) -> BaseRequest<R>): BaseRequest<R> {
        val first = this
        return object : BaseRequest<R>() {
            override fun execute(): R? = first.execute()?.let { next(it).execute() }
        }.also { it.owner = owner }
    }

    /** This request for a coroutine. */
    public val coroutine: CoroutineRequest<T>
        get() = CoroutineRequest(this)

    internal val isCancelled: Boolean
        get() = cancelled.get()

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

/**
 * A request that a coroutine awaits: [load] runs it off the main thread, and yields null when it
 * failed or was cancelled.
 */
public class CoroutineRequest<T> internal constructor(private val request: BaseRequest<T>) {

    public suspend fun load(): T? {
        request.owner?.started(request)
        val result = withContext(Dispatchers.IO) {
            try {
                request.execute()
            } catch (e: Exception) {
                null
            }
        }
        return result.takeUnless { request.isCancelled }
    }
}
