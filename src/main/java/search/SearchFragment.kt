package search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.annotation.MenuRes
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.doAfterTextChanged
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.thueringerwald.R

/**
 * A search field in an app bar, with a menu. Focusing the field opens the search (OPEN); the
 * navigation button closes it (CLOSE), or else stands for the screen's menu (MENU). The parent
 * fragment is told as [Listener], and gets the menu's clicks as Toolbar.OnMenuItemClickListener.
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
        val args = requireArguments()
        val field = EditText(inflater.context).apply {
            hint = args.getString(ARG_HINT)
            setSingleLine()
            setText(args.getString(ARG_QUERY))
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus && !expanded) {
                    expanded = true
                    updateNavigation()
                    listener?.onSearchAction(this@SearchFragment, Action.OPEN)
                }
            }
            doAfterTextChanged { text -> if (expanded) listener?.onQueryChanged(this@SearchFragment, text.toString()) }
        }
        input = field
        progress = ProgressBar(inflater.context).apply { visibility = View.GONE }
        return Toolbar(inflater.context).apply {
            toolbar = this
            setBackgroundResource(R.color.framework__surface)
            // The bar takes the first focus, so the search opens only when the user taps the field
            isFocusableInTouchMode = true
            descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
            addView(LinearLayout(context).apply {
                addView(field, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(progress)
            }, Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            setNavigationOnClickListener {
                if (expanded) {
                    collapse()
                    listener?.onSearchAction(this@SearchFragment, Action.CLOSE)
                } else {
                    listener?.onSearchAction(this@SearchFragment, Action.MENU)
                }
            }
            setOnMenuItemClickListener(parentFragment as? Toolbar.OnMenuItemClickListener)
            updateNavigation()
        }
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
        input?.let { field ->
            field.clearFocus()
            field.context.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(field.windowToken, 0)
        }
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

        /** The search filter of other screens is not offered here, nor a search started open. */
        @JvmStatic
        fun newInstance(
            hint: String,
            query: String?,
            @Suppress("UNUSED_PARAMETER") showFilter: Boolean,
            @Suppress("UNUSED_PARAMETER") showMenu: Boolean,
            @Suppress("UNUSED_PARAMETER") expanded: Boolean,
        ): SearchFragment = SearchFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_HINT, hint)
                putString(ARG_QUERY, query)
            }
        }
    }
}
