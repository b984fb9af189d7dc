package app.extensions

import com.zendelix.sdk.BaseRequest

/** Runs this request and then the one that [next] makes of its result; yields both results. */
fun <T, R> BaseRequest<T>.chainPair(next: (T) -> BaseRequest<R>): BaseRequest<Pair<T, R>> =
    chain { first -> object : BaseRequest<Pair<T, R>>() {
        override fun execute(): Pair<T, R>? = next(first).execute()?.let { first to it }
    } }
