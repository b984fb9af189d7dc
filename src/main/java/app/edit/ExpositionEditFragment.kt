/*
 * Shows an editor for a point's exposition choices and, for tours, reveals the detail sections the
 * caller asks for. The companion packs the tour's expositions and the wanted ResolvableView values
 * into the arguments as arrays of enum ordinals. onCreateView turns these back into enum values
 * and prefers saved instance state over the arguments for the selection. Each selection change
 * from EditExpositionView is forwarded to the listener and kept in selectedExpositions, which
 * onSaveInstanceState writes out so the choice survives recreation.
 */
package app.edit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar

import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.platformdata.ResolvableView
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.views.EditExpositionView
import com.zendelix.thueringerwald.R

import app.binding.ModuleLayoutBinding
import app.support.Logger

class ExpositionEditFragment : ModuleFragment(), EditExpositionView.Listener {

    private var expositionView: EditExpositionView? = null
    /**
     * Stays null when neither saved state nor arguments hold an exposition array.
     */
    private var selectedExpositions: HashSet<Exposition>? = null

    interface OnExpositionsChangedListener {
        fun onExpositionsChanged(exposition: Set<Exposition>)
    }

    @BaseFragment.InjectListener
    private var listener: OnExpositionsChangedListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = ModuleLayoutBinding.inflate(R.layout.fragment_edit_specific_details_module, inflater, container)
        val toolbar = binding.findView(R.id.toolbar) as Toolbar
        setupToolbar(toolbar)

        expositionView = binding.findView(R.id.edit_details_exposition) as EditExpositionView?
        expositionView?.setListener(this)

        // Once saved state exists, it wins outright: if it carries no array, the selection becomes
        // null and does not fall back to the arguments. Ordinals map back by index, so an
        // out-of-range ordinal throws.
        selectedExpositions = if (savedInstanceState != null) {
            savedInstanceState.getIntArray(KEY_EXPOSITIONS)?.map { Exposition.values()[it] }?.toHashSet()
        } else {
            arguments?.getIntArray(ARGUMENT_EXPOSITIONS)?.map { Exposition.values()[it] }?.toHashSet()
        }

        // Only tours get this array, so for other types no section is unhidden here. Unknown
        // blocks are logged and skipped.
        arguments?.getIntArray(ARGUMENT_RESOLVABLE_VIEWS)?.let {
            val blocks = it.map { ResolvableView.values()[it] }
            for (block in blocks) {
                when (block) {
                    ResolvableView.EXPOSITION_AND_RISK_POTENTIAL_EDIT -> {
                        val expositionBlock = binding.findView(R.id.edit_details_exposition_block)
                        expositionBlock?.visibility = View.VISIBLE
                    }
                    ResolvableView.BELAY_BLOCK_EDIT -> {
                        val belayBlock = binding.findView(R.id.edit_details_belay_block)
                        belayBlock?.visibility = View.VISIBLE
                    }
                    else -> {
                        Logger.log(ExpositionEditFragment::class.java.name, "Current Block not supported: ${block.mRawValue}")
                    }
                }
            }
        }

        selectedExpositions?.let {
            expositionView?.setExpositions(it, true)
        }
        expositionView?.setListener(this)

        return binding.root.also { view ->
            setContentView(view)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores ordinals, so a set whose values have ordinals 0 and 2 becomes [0, 2]; a null
        // selection writes a null array.
        outState.putIntArray(KEY_EXPOSITIONS, selectedExpositions?.map { it.ordinal }?.toIntArray())
    }

    override fun onExpositionSelectionChanged(expositions: Set<Exposition>) {
        listener?.onExpositionsChanged(expositions)
        // The private copy means later changes to the caller's set do not alter what gets saved.
        selectedExpositions = expositions.toHashSet()
    }

    companion object ExpositionFragmentFactory {

        // Keys
        private const val KEY_EXPOSITIONS = "exposition"

        private const val ARGUMENT_EXPOSITIONS = "exposition"
        private const val ARGUMENT_RESOLVABLE_VIEWS = "resolvable_views"
        private const val ARGUMENT_OOI_ID = "ooi_id"

        @JvmStatic
        fun newInstance(ooi: OoiDetailed, resolvableViews: List<ResolvableView>): ExpositionEditFragment {
            Bundle().apply {
                putInt("module_title_id", com.zendelix.navigation.R.string.details)
                putString(ARGUMENT_OOI_ID, ooi.id)
                if (ooi.type == OoiType.TOUR) {
                    // A null array is stored if the object is not a Tour despite its type, or if
                    // it has no expositions.
                    putIntArray(ARGUMENT_EXPOSITIONS, (ooi as? Tour)?.exposition?.map { it.ordinal }?.toIntArray())
                    putIntArray(ARGUMENT_RESOLVABLE_VIEWS, resolvableViews.map { it.ordinal }.toIntArray())
                }
            }.also {
                return ExpositionEditFragment().apply {
                    arguments = it
                }
            }
        }
    }
}
