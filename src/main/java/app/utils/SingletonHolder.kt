package app.utils

/**
 * Holds the one instance of a class, made by [creator] from the argument of the first call; later
 * calls return it whatever their argument.
 */
open class SingletonHolder<T, A>(private val creator: (A) -> T) {

    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        instance?.let { return it }
        return synchronized(this) {
            instance ?: creator(arg).also { instance = it }
        }
    }

    fun instance(arg: A): T = getInstance(arg)

    operator fun get(arg: A): T = getInstance(arg)
}
