package search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.annotation.MenuRes
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.doAfterTextChanged
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.thueringerwald.R

/**
 * A search field in an app bar with a menu. Tapping the field opens the search (OPEN); the
 * navigation button closes it (CLOSE), or else stands for the screen's menu (MENU). The parent is
 * told as [Listener], and gets the menu's clicks as Toolbar.OnMenuItemClickListener.
 */
class SearchFragment : BaseFragment() {

    enum class Action { MENU, OPEN, CLOSE }

    interface Listener {
        fun onQueryChanged(fragment: SearchFragment?, query: String)

        fun onSearchAction(fragment: SearchFragment, action: Action)
    }

    private var toolbar: Toolbar? = null
    private var input: EditText? = null
    private var progress: ProgressBar? = null
    private var expanded = false
    private var backVisible = false

    private val listener get() = parentFragment as? Listener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        input = EditText(context).apply {
            hint = requireArguments().getString(ARG_HINT)
            setText(requireArguments().getString(ARG_QUERY))
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus && !expanded) {
                    expanded = true
                    updateNavigation()
                    listener?.onSearchAction(this@SearchFragment, Action.OPEN)
                }
            }
            doAfterTextChanged { if (expanded) listener?.onQueryChanged(this@SearchFragment, it.toString()) }
        }
        progress = ProgressBar(context).apply { visibility = View.GONE }
        toolbar = Toolbar(context).apply {
            setBackgroundResource(R.color.framework__surface)
            // The bar takes the first focus, so the search opens only when the field is tapped
            isFocusableInTouchMode = true
            addView(LinearLayout(context).apply {
                addView(input, LinearLayout.LayoutParams(0, -2, 1f))
                addView(progress)
            }, Toolbar.LayoutParams(-1, -2))
            setNavigationOnClickListener {
                val action = if (expanded) Action.CLOSE else Action.MENU
                if (expanded) collapse()
                listener?.onSearchAction(this@SearchFragment, action)
            }
            setOnMenuItemClickListener(parentFragment as? Toolbar.OnMenuItemClickListener)
        }
        updateNavigation()
        return toolbar!!
    }

    override fun onDestroyView() {
        super.onDestroyView()
        toolbar = null
        input = null
        progress = null
    }

    /** The menu's items replace those it had. */
    fun inflateMenu(@MenuRes menu: Int) {
        toolbar?.menu?.clear()
        toolbar?.inflateMenu(menu)
    }

    fun optionsMenu(): Menu? = toolbar?.menu

    fun setBusy(busy: Boolean) {
        progress?.visibility = if (busy) View.VISIBLE else View.GONE
    }

    fun collapse() {
        expanded = false
        input?.clearFocus()
        hideKeyboard()
        updateNavigation()
    }

    fun clearQuery() {
        input?.setText("")
    }

    fun setBackButtonVisible(visible: Boolean) {
        backVisible = visible
        updateNavigation()
    }

    private fun updateNavigation() {
        toolbar?.setNavigationIcon(if (expanded || backVisible) R.drawable.ic_navigation_back else R.drawable.ic_navigation_menu)
    }

    companion object {
        private const val ARG_HINT = "hint"
        private const val ARG_QUERY = "query"

        /** A search filter and a search started open are not offered in this app. */
        @JvmStatic
        fun newInstance(
            hint: String,
            query: String?,
            @Suppress("UNUSED_PARAMETER") showFilter: Boolean,
            @Suppress("UNUSED_PARAMETER") showMenu: Boolean,
            @Suppress("UNUSED_PARAMETER") expanded: Boolean,
        ): SearchFragment = SearchFragment().apply { arguments = Bundle().apply { putString(ARG_HINT, hint); putString(ARG_QUERY, query) } }
    }
}
