package app.fragments

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zendelix.showcase.framework.BaseFragment
import java.lang.reflect.Field

/**
 * Base of the app's bottom sheets. The argument "start_expanded" opens the sheet fully expanded.
 * Fields marked [BaseFragment.Retained] keep their values when the sheet is created again after a
 * configuration change.
 */
abstract class BaseBottomSheetFragment : BottomSheetDialogFragment() {

    private lateinit var retained: RetainedFields

    /** The view's lifecycle while the sheet has a view, otherwise the sheet's own. */
    val safeViewLifecycleOwner: LifecycleOwner
        get() = if (view != null) viewLifecycleOwner else this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retained = ViewModelProvider(this).get(RetainedFields::class.java)
        retained.values.forEach { (field, value) -> field.set(this, value) }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        if (arguments?.getBoolean(ARG_START_EXPANDED) == true) {
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        return dialog
    }

    override fun onDestroy() {
        retained.values.clear()
        retainedFields().forEach { retained.values[it] = it.get(this) }
        super.onDestroy()
    }

    /** Opens screens in the hosting activity. */
    fun navigator(): BaseFragment.NavigationHost = requireActivity() as BaseFragment.NavigationHost

    /** Shows the dialog over this sheet, which is then its parent fragment. */
    fun showDialog(dialog: DialogFragment, tag: String) {
        if (isAdded && !childFragmentManager.isStateSaved) {
            dialog.show(childFragmentManager, tag)
        }
    }

    private fun retainedFields(): List<Field> {
        val fields = mutableListOf<Field>()
        var type: Class<*>? = javaClass
        while (type != null && type != BaseBottomSheetFragment::class.java) {
            type.declaredFields.filterTo(fields) { it.isAnnotationPresent(BaseFragment.Retained::class.java) }
            type = type.superclass
        }
        fields.forEach { it.isAccessible = true }
        return fields
    }

    /** Outlives a configuration change of the sheet. */
    class RetainedFields : ViewModel() {
        val values = mutableMapOf<Field, Any?>()
    }

    private companion object {
        const val ARG_START_EXPANDED = "start_expanded"
    }
}
