/*
 * Builds an AlertDialog from strings and flags that Builder writes into a Bundle and
 * onCreateDialog reads back under the same keys, so both sides must keep their keys in step. Every
 * button and list row shares one click listener. That listener forwards the DialogInterface button
 * constant or the row index to the parent fragment when the parent implements ButtonListener. The
 * checkbox view is kept in a field so its state can be read while the dialog exists. Extras are
 * strings carried through for the listener to read back with extras().
 */
package dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import app.dialogs.AppDialogFragment
import utils.DimensionUtils

/**
 * A dialog of texts and buttons or of a list, with an optional checkbox or progress spinner; clicks
 * go to the parent fragment as [ButtonListener], with the button (DialogInterface.BUTTON_*) or list index.
 */
class SimpleDialogFragment : AppDialogFragment() {

    interface ButtonListener {
        fun onDialogButtonClicked(fragment: SimpleDialogFragment, which: Int)
    }

    /**
     * Set only when the checkbox flag is on; otherwise it stays null and isCheckboxChecked returns
     * false.
     */
    private var checkbox: CheckBox? = null

    fun isCheckboxChecked(): Boolean = checkbox?.isChecked == true

    fun extras(): Array<String>? = arguments?.getStringArray("extras")

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        isCancelable = args.getBoolean("cancelable", true)
        // The parent is looked up on each click, not when the dialog is built, so the current
        // parent fragment gets the call; a parent that is not a ButtonListener gets nothing.
        val click = DialogInterface.OnClickListener { _, which -> (parentFragment as? ButtonListener)?.onDialogButtonClicked(this, which) }
        val builder = AlertDialog.Builder(requireContext()).setTitle(args.getString("title"))
        val items = args.getStringArray("items")
        // A list needs both items and the as_list flag; with items but no flag, the message is
        // shown and the items are ignored.
        if (items != null && args.getBoolean("as_list")) builder.setItems(items, click) else builder.setMessage(args.getString("message"))
        args.getString("positive")?.let { builder.setPositiveButton(it, click) }
        args.getString("negative")?.let { builder.setNegativeButton(it, click) }
        args.getString("neutral")?.let { builder.setNeutralButton(it, click) }
        // With either flag on, a custom view is added below the message, padded 24 dp left and
        // right, 12 dp (half of 24) on top and 0 at the bottom; with both flags the spinner comes
        // before the checkbox.
        if (args.getBoolean("progress") || args.getBoolean("checkbox")) {
            val padding = DimensionUtils.dpToPx(requireContext(), 24f)
            builder.setView(LinearLayout(requireContext()).apply {
                setPadding(padding, padding / 2, padding, 0)
                if (args.getBoolean("progress")) addView(ProgressBar(context))
                if (args.getBoolean("checkbox")) addView(CheckBox(context).apply { text = args.getString("checkbox_text") }.also { checkbox = it })
            })
        }
        // Both cancel flags default to true when the builder never set them.
        return builder.create().apply { setCanceledOnTouchOutside(args.getBoolean("cancelable_outside", true)) }
    }

    class Builder internal constructor() {
        private val args = Bundle()

        fun title(title: String?) = apply { args.putString("title", title) }
        fun message(message: String?) = apply { args.putString("message", message) }
        fun positiveButton(text: String?) = apply { args.putString("positive", text) }
        fun negativeButton(text: String?) = apply { args.putString("negative", text) }
        fun neutralButton(text: String?) = apply { args.putString("neutral", text) }
        fun cancelable(cancelable: Boolean) = apply { args.putBoolean("cancelable", cancelable) }
        fun cancelableOnTouchOutside(cancelable: Boolean) = apply { args.putBoolean("cancelable_outside", cancelable) }
        fun showCheckbox(show: Boolean) = apply { args.putBoolean("checkbox", show) }
        fun checkboxText(text: String?) = apply { args.putString("checkbox_text", text) }
        fun progress(progress: Boolean) = apply { args.putBoolean("progress", progress) }
        fun items(items: Array<String>) = apply { args.putStringArray("items", items) }
        /**
         * Null extras are stored as empty strings, so extras() holds no null entries; e.g.
         * extras("a", null) stores ["a", ""].
         */
        fun extras(vararg extras: String?) = apply { args.putStringArray("extras", extras.map { it.orEmpty() }.toTypedArray()) }
        fun showAsList(asList: Boolean) = apply { args.putBoolean("as_list", asList) }
        /**
         * Hands the fragment a copy of the bundle, so builder calls made after build() do not
         * change a dialog already built.
         */
        fun build(): SimpleDialogFragment = SimpleDialogFragment().also { it.arguments = Bundle(args) }
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
