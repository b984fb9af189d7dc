/*
 * Looks up a drawable resource by id through ContextCompat, resolved against the given context and
 * its theme.
 */
package drawables

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

/** The app's drawables by id. */
object DrawableLoader {
    @JvmStatic
    fun load(context: Context, @DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(context, id)
}
