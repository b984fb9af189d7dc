package app.text

import android.content.Context
import androidx.annotation.StringRes

/**
 * A text from the app's string resources, formatted with arguments in the user's locale.
 */
class LocalizedText private constructor(private val context: Context, @StringRes private val resource: Int, private val args: Array<out Any?>) {

    /** The same text with these format arguments. */
    fun format(vararg args: Any?): LocalizedText = LocalizedText(context, resource, args)

    fun text(): String = if (args.isEmpty()) context.getString(resource) else context.getString(resource, *args)

    companion object {
        @JvmStatic
        fun create(context: Context, @StringRes resource: Int): LocalizedText = LocalizedText(context, resource, emptyArray())
    }
}
