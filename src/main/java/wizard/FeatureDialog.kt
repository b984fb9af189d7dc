/*
 * Shows feature pages as a chain of alert dialogs, with one dialog fragment per page. The public
 * newInstance flattens each FeatureArgs into a Bundle holding the page's title, text, type,
 * redirect and intent data. On every page but the last the button is Next, which opens a new
 * dialog holding the remaining pages. Only the last page's button acts on its type. A parent
 * implementing OnboardingListener hears of each start, and of each dismissal that happens before
 * the state is saved.
 */
package wizard

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.dialogs.AppDialogFragment
import community.LoginDialog
import com.zendelix.showcase.settings.KnowledgePageStore
import com.zendelix.thueringerwald.R

/**
 * Feature or tutorial pages, one after the other; the last page's button does what its type says.
 */
class FeatureDialog : AppDialogFragment() {

    /** The parent fragment hears when the pages show and when they are closed. */
    interface OnboardingListener {
        fun onOnboardingShown(fragment: FeatureDialog)
        fun onOnboardingDismissed(fragment: FeatureDialog)
    }

    override fun onStart() {
        super.onStart()
        (parentFragment as? OnboardingListener)?.onOnboardingShown(this)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // A dismissal that comes after the state was saved is not reported, so the parent hears
        // only of dismissals while the fragment's state is live.
        if (!isStateSaved) (parentFragment as? OnboardingListener)?.onOnboardingDismissed(this)
    }

    /**
     * Read from the arguments on every access, with no cached copy; a missing list reads as empty.
     */
    private val pages: List<Bundle>
        get() = requireArguments().getParcelableArrayList<Bundle>(ARG_PAGES).orEmpty()

    private var index: Int = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Each dialog shows the first page of its own list; the pages after it go to a new dialog
        // made by showNext.
        index = savedInstanceState?.getInt(STATE_INDEX) ?: 0
        val page = pages[index]
        // The public newInstance always writes the type's name, so the non-null assertion holds
        // for bundles built there.
        val type = FeatureArgs.FeatureType.valueOf(page.getString(KEY_TYPE)!!)
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(page.getString(KEY_TITLE))
            .setMessage(page.getString(KEY_TEXT))
        // With three pages, the first two get Next and only the third gets a button chosen by its
        // type.
        if (index < pages.size - 1) {
            builder.setPositiveButton(R.string.feature__next) { _, _ -> showNext() }
        } else when (type) {
            // Both login types pass the page's redirect to the login dialog; it is null unless the
            // page set one.
            FeatureArgs.FeatureType.LOGIN, FeatureArgs.FeatureType.LOGIN_WITH_REDIRECT ->
                builder.setPositiveButton(R.string.feature__login) { _, _ ->
                    LoginDialog.newInstance(page.getString(KEY_REDIRECT)).show(parentFragmentManager, LoginDialog::class.java.name)
                }
            // The survey is marked shown as soon as the button is pressed, even when the page
            // carries no url and no activity is started.
            FeatureArgs.FeatureType.OPEN_SURVEY ->
                builder.setPositiveButton(R.string.feature__open_survey) { _, _ ->
                    KnowledgePageStore(requireContext()).markShown(KnowledgePageStore.SURVEY)
                    // The url is read from the "url" entry of the page's intent data, which is a
                    // nested Bundle.
                    page.getBundle(KEY_INTENT_DATA)?.getString("url")?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
                }
            // A null listener makes the button simply close the dialog.
            FeatureArgs.FeatureType.INFO -> builder.setPositiveButton(android.R.string.ok, null)
        }
        return builder.create()
    }

    private fun showNext() {
        // The new dialog gets this one's tag and the pages after the current one. This dialog then
        // closes through the button's normal dismissal, which reports onOnboardingDismissed before
        // the new dialog reports shown.
        newInstance(pages.subList(index + 1, pages.size)).show(parentFragmentManager, tag)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_INDEX, index)
    }

    companion object {
        private const val ARG_PAGES = "pages"
        private const val STATE_INDEX = "index"
        private const val KEY_TITLE = "title"
        private const val KEY_TEXT = "text"
        private const val KEY_TYPE = "type"
        private const val KEY_REDIRECT = "redirect"
        private const val KEY_INTENT_DATA = "intent_data"

        private fun newInstance(pages: List<Bundle>): FeatureDialog = FeatureDialog().apply {
            arguments = Bundle().apply { putParcelableArrayList(ARG_PAGES, ArrayList(pages)) }
        }

        /** The page's own knowledge page gives its title and text, or else its section does. */
        @JvmStatic
        fun newInstance(context: Context, pages: List<FeatureArgs>): FeatureDialog = newInstance(pages.map { page ->
            Bundle().apply {
                // The title is the teaser title, then the knowledge page's title, then the
                // section's title string. The text is the teaser text, or else the section's text;
                // the knowledge page's full text is not used.
                putString(KEY_TITLE, page.knowledgePage?.teaserTitle ?: page.knowledgePage?.title ?: context.getString(page.section.title))
                putString(KEY_TEXT, page.knowledgePage?.teaserText ?: context.getString(page.section.text))
                putString(KEY_TYPE, page.type.name)
                putString(KEY_REDIRECT, page.redirect)
                putBundle(KEY_INTENT_DATA, page.intentData)
            }
        })
    }
}
