package app.binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import com.zendelix.framework.views.FloatingLabelLayout

/**
 * A layout inflated for a screen or dialog, and the views in it.
 */
class ModuleLayoutBinding(val root: View) {

    fun content(): View = root

    /** The view with the id; the layout must have it. */
    fun findView(@IdRes id: Int): View = checkNotNull(root.findViewById(id))

    /** The view with the id as the type the caller expects; the layout must have it. */
    @Suppress("UNCHECKED_CAST")
    fun <T : View> typedView(@IdRes id: Int): T = findView(id) as T

    /** The view of that id, which the layout must have. */
    fun find(@IdRes id: Int): View = root.findViewById(id)

    fun root(): View = root

    /** The view of that id as the type the caller expects; a floating label gives its text field. */
    inline fun <reified T : View> findTypedView(@IdRes id: Int): T? =
        find(id).let { view -> view as? T ?: (view as? FloatingLabelLayout)?.editText as? T }

    companion object {
        @JvmStatic
        fun inflate(@LayoutRes layout: Int, inflater: LayoutInflater, container: ViewGroup?): ModuleLayoutBinding =
            ModuleLayoutBinding(inflater.inflate(layout, container, false))
    }
}
