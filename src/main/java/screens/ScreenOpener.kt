/*
 * Helpers that show the login dialog and open the help screen on behalf of a given fragment.
 */
package screens

import androidx.fragment.app.Fragment
import community.LoginDialog
import com.zendelix.showcase.framework.ContentFragment
import com.zendelix.thueringerwald.R
import help.HelpFragment

/**
 * Opens the login and help screens from any fragment.
 */
object ScreenOpener {

    enum class HelpTopic(val text: Int) { ROUTE_PLANNER(R.string.tourplanner_help_text) }

    /** Shows the login over the fragment. */
    fun openLogin(fragment: Fragment, dialogTag: String? = null) {
        // Showing a dialog commits a transaction, which fails once state is saved, so the login is
        // skipped then, and also while the fragment is not added.
        if (fragment.isAdded && !fragment.childFragmentManager.isStateSaved) {
            LoginDialog.newInstance(null).show(fragment.childFragmentManager, dialogTag ?: LoginDialog::class.java.name)
        }
    }

    /**
     * Does nothing unless the hosting activity implements ContentFragment.ContentListener.
     */
    fun openHelp(fragment: Fragment, request: HelpFragment.Request) {
        (fragment.activity as? ContentFragment.ContentListener)?.openFragment(HelpFragment.newInstance(request), null)
    }
}
