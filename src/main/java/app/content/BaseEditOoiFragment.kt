package app.content

import android.content.DialogInterface
import android.os.Bundle
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import app.binding.ModuleLayoutBinding
import app.crop.Navigator
import app.crop.Navigator.NavigationEvent
import app.extensions.FragmentUtils
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.ContentFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.thueringerwald.R
import dialogs.MessageDialogs
import formatting.Formatter

/**
 * The frame of the content editors: a toolbar with reset and delete, the editor's rows, discard
 * and save buttons, the loading state, and over them the container of the editor's sub-modules.
 * The editor's view model loads the object of the "ooi_id" argument. Leaving with changes asks
 * whether to save them.
 */
abstract class BaseEditOoiFragment<T : OoiDetailed, B> : ModuleFragment(), MessageDialogs.Callback {

    /** Opens and closes screens in the app's main container. */
    inner class Navigation {
        fun show(fragment: Fragment, tag: String?) {
            contentListener?.openFragment(fragment as ContentFragment, null)
        }

        fun pop() {
            contentListener?.popFragment()
        }

        /** Whether a screen of that name is on the back stack. */
        fun hasModule(name: String): Boolean =
            parentFragmentManager.let { manager -> (0 until manager.backStackEntryCount).any { manager.getBackStackEntryAt(it).name == name } }
    }

    private lateinit var editViewModel: Navigator<T, B>
    private val navigation = Navigation()
    private var binding: ModuleLayoutBinding? = null
    private var publishSwitch: Switch? = null

    protected abstract fun createViewModel(): Navigator<T, B>

    protected abstract fun getLayoutResId(): Int

    /** Shows the object; null while there is none. */
    protected abstract fun bindTrack(track: T?)

    /** The loading error's reload. */
    protected abstract fun onReloadRequested()

    protected abstract fun getTitleResId(): Int

    protected abstract fun getDeleteAlertResId(): Int

    protected abstract fun getDeleteTitleResId(): Int

    protected abstract fun getResetAlertResId(): Int

    protected abstract fun getSaveAlertResId(): Int

    fun getEditViewModel(): Navigator<T, B> = editViewModel

    fun getNavigation(): Navigation = navigation

    fun getObservingOwner(): LifecycleOwner = lifecycleOwner()

    fun getSaveButton(): View? = binding?.root?.findViewById(R.id.button_save)

    fun getSecondaryButton(): View? = binding?.root?.findViewById(R.id.button_secondary)

    fun setLoadingState(state: LoadingStateView.State) {
        binding?.root?.findViewById<LoadingStateView>(R.id.loading_state)?.state = state
    }

    fun showDialog(dialog: DialogFragment, tag: String) = showFragment(dialog, tag)

    /** Saves the object as it is now. */
    fun saveChanges() = editViewModel.save()

    fun getFormatter(): Formatter = Formatter.create(requireContext())

    fun addTextWatcher(field: EditText?, watcher: TextWatcher) {
        field?.addTextChangedListener(watcher)
    }

    /** Opens a sub-module or picker over the editor; back closes it. */
    fun openSubModule(fragment: Fragment) {
        if (FragmentUtils.isActive(this)) {
            childFragmentManager.beginTransaction().replace(R.id.fragment_container_sub_module, fragment).addToBackStack(null).commit()
        }
    }

    /** Gives the text to confirm a change of the publish switch with; null changes it at once. */
    fun interface ConfirmationListener {
        fun confirmationText(): String?
    }

    fun createConfirmationListener(text: () -> String?): ConfirmationListener = ConfirmationListener(text)

    /** The switch publishes the object or withdraws it; with a confirmation text, publishing asks first. */
    fun bindPublishSwitch(switch: Switch?, listener: ConfirmationListener) {
        publishSwitch = switch
        switch?.setOnCheckedChangeListener { _, checked ->
            if (checked == (editViewModel.getData().value?.meta?.workflow == Meta.WorkflowState.PUBLISHED)) return@setOnCheckedChangeListener
            val text = if (checked) listener.confirmationText() else null
            if (text == null) setPublished(checked) else showDialog(
                MessageDialogs.builder().setMessage(text).positiveButton(getString(R.string.button_yes))
                    .negativeButton(getString(R.string.button_no)).build(), PUBLISH_DIALOG
            )
        }
    }

    private fun setPublished(published: Boolean) = editViewModel.update { data ->
        (this as OoiDetailedBuilder<*, *>).meta(data.meta.newBuilder().workflow(if (published) Meta.WorkflowState.PUBLISHED else null).build())
    }

    /** Called with the object's permissions whenever it changes. */
    protected open fun onPermissionsChanged(permissions: Set<Permission?>) = Unit

    /** Called when the editor closes after saving, for editors that show the object on the map. */
    protected open fun updateMapOverlays() = Unit

    /** Closing events close the editor. */
    protected open fun onNavigationEvent(navigationEvent: NavigationEvent) {
        if (navigationEvent != NavigationEvent.CUSTOM_ACTION) {
            hideKeyboard()
            navigation.pop()
            // The map shows what was saved; what follows a save opens over it.
            if (navigationEvent == NavigationEvent.CLOSE_SAVED) updateMapOverlays()
        }
    }

    override fun getModuleTitle(): CharSequence = getString(getTitleResId())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        editViewModel = createViewModel()
        editViewModel.load(arguments?.getString(ARG_OOI_ID), arguments)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding = ModuleLayoutBinding.inflate(getLayoutResId(), inflater, container).also { binding = it }
        val toolbar = binding.typedView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        toolbar.menu.add(R.string.edit__reset).setOnMenuItemClickListener { ask(RESET_DIALOG, null, getResetAlertResId()) }
        toolbar.menu.add(getDeleteTitleResId()).setOnMenuItemClickListener { ask(DELETE_DIALOG, getDeleteTitleResId(), getDeleteAlertResId()) }
        binding.typedView<LoadingStateView>(R.id.loading_state).setOnReloadClickListener { onReloadRequested() }
        getSaveButton()?.setOnClickListener {
            saveChanges()
            editViewModel.navigate(NavigationEvent.CLOSE_SAVED)
        }
        getSecondaryButton()?.setOnClickListener { editViewModel.navigate(NavigationEvent.CLOSE_DISCARDED) }
        initContent(binding.root)
        setContentView(binding.root)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setLoadingState(LoadingStateView.State.BUSY)
        editViewModel.getData().observe(viewLifecycleOwner) { data ->
            setLoadingState(if (data == null) LoadingStateView.State.ERRONEOUS else LoadingStateView.State.IDLE)
            bindTrack(data)
            data?.let { onPermissionsChanged(it.meta.permissions.orEmpty()) }
        }
        editViewModel.navigationEvents().observe(viewLifecycleOwner) { event -> event?.let { onNavigationEvent(it) } }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /** Back closes an open sub-module first; with changes it asks whether to save them. */
    override fun onBackPressed(): Boolean =
        super.onBackPressed() || (editViewModel.hasChanges() && ask(SAVE_DIALOG, null, getSaveAlertResId()))

    override fun onNavigationBack() {
        if (!onBackPressed()) super.onNavigationBack()
    }

    private fun ask(tag: String, title: Int?, message: Int): Boolean {
        showDialog(
            MessageDialogs.builder()
                .title(title?.let { getString(it) })
                .setMessage(getString(message))
                .positiveButton(getString(R.string.button_yes))
                .negativeButton(getString(R.string.button_no))
                .build(), tag
        )
        return true
    }

    override fun onDialogResult(fragment: MessageDialogs, which: Int) {
        val positive = which == DialogInterface.BUTTON_POSITIVE
        when (fragment.tag) {
            SAVE_DIALOG -> {
                if (positive) saveChanges()
                editViewModel.navigate(if (positive) NavigationEvent.CLOSE_SAVED else NavigationEvent.CLOSE_DISCARDED)
            }
            RESET_DIALOG -> if (positive) editViewModel.reset()
            DELETE_DIALOG -> if (positive) editViewModel.delete()
            PUBLISH_DIALOG -> if (positive) setPublished(true) else publishSwitch?.isChecked = false
        }
    }

    companion object {
        const val ARG_OOI_ID = "ooi_id"
        private const val SAVE_DIALOG = "save_changes_dialog"
        private const val RESET_DIALOG = "reset_changes_dialog"
        private const val DELETE_DIALOG = "delete_dialog"
        private const val PUBLISH_DIALOG = "publish_dialog"
    }
}
