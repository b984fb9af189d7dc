package app.text

import android.content.Context
import androidx.annotation.StringRes

/**
 * A text from the app's string resources, formatted with arguments in the user's locale.
 */
class LocalizedText private constructor(private val context: Context, @StringRes private val resource: Int, private val args: Array<out Any?>) {

    /** The same text with these format arguments. */
    fun format(vararg args: Any?): LocalizedText = LocalizedText(context, resource, args)

    /** The same text with one more format argument. */
    fun withArg(arg: Any?): LocalizedText = LocalizedText(context, resource, arrayOf(*args, arg))

    /** The same text with one more format argument, a value with its unit. */
    fun withValue(value: Any?): LocalizedText = withArg(value)

    fun text(): String = if (args.isEmpty()) context.getString(resource) else context.getString(resource, *args)

    fun toCharSequence(): CharSequence = text()

    companion object {
        @JvmStatic
        fun create(context: Context, @StringRes resource: Int): LocalizedText = LocalizedText(context, resource, emptyArray())

        @JvmStatic
        fun forResource(context: Context, @StringRes resource: Int): LocalizedText = create(context, resource)
    }
}
