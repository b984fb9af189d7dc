package app.text

import android.content.Context
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes

/**
 * A text from the app's string resources, formatted with arguments in the user's locale; a plural
 * text takes the form for its quantity.
 */
class LocalizedText private constructor(
    private val context: Context,
    private val resource: Int,
    private val args: Array<out Any?>,
    private val quantity: Int? = null
) {

    /** The same text with these format arguments. */
    fun format(vararg args: Any?): LocalizedText = LocalizedText(context, resource, args, quantity)

    /** The same text with one more format argument. */
    fun withArg(arg: Any?): LocalizedText = LocalizedText(context, resource, arrayOf(*args, arg), quantity)

    /** The same text with one more format argument, a value with its unit. */
    fun withValue(value: Any?): LocalizedText = withArg(value)

    fun text(): String = when {
        quantity != null -> context.resources.getQuantityString(resource, quantity, *args)
        args.isEmpty() -> context.getString(resource)
        else -> context.getString(resource, *args)
    }

    fun toCharSequence(): CharSequence = text()

    companion object {
        @JvmStatic
        fun create(context: Context, @StringRes resource: Int): LocalizedText = LocalizedText(context, resource, emptyArray())

        /** The plural text for the quantity, which is also its format argument. */
        @JvmStatic
        fun plural(context: Context, @PluralsRes resource: Int, quantity: Int): LocalizedText =
            LocalizedText(context, resource, arrayOf(quantity), quantity)

        @JvmStatic
        fun forResource(context: Context, @StringRes resource: Int): LocalizedText = create(context, resource)
    }
}
