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
 * A dialog of texts, buttons or a list, an optional checkbox, or a progress spinner; its clicks go to
 * the parent fragment as [ButtonListener], with the button (DialogInterface.BUTTON_*) or the list index.
 */
class SimpleDialogFragment : AppDialogFragment() {

    interface ButtonListener {
        fun onDialogButtonClicked(fragment: SimpleDialogFragment, which: Int)
    }

    private var checkbox: CheckBox? = null

    fun isCheckboxChecked(): Boolean = checkbox?.isChecked == true

    fun extras(): Array<String>? = arguments?.getStringArray(EXTRAS)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        isCancelable = args.getBoolean(CANCELABLE, true)
        val click = DialogInterface.OnClickListener { _, which -> (parentFragment as? ButtonListener)?.onDialogButtonClicked(this, which) }
        val builder = AlertDialog.Builder(requireContext()).setTitle(args.getString(TITLE))
        val items = args.getStringArray(ITEMS)
        if (items != null && args.getBoolean(AS_LIST)) builder.setItems(items, click) else builder.setMessage(args.getString(MESSAGE))
        args.getString(POSITIVE)?.let { builder.setPositiveButton(it, click) }
        args.getString(NEGATIVE)?.let { builder.setNegativeButton(it, click) }
        args.getString(NEUTRAL)?.let { builder.setNeutralButton(it, click) }
        if (args.getBoolean(PROGRESS) || args.getBoolean(CHECKBOX)) {
            val padding = DimensionUtils.dpToPx(requireContext(), 24f)
            builder.setView(LinearLayout(requireContext()).apply {
                setPadding(padding, padding / 2, padding, 0)
                if (args.getBoolean(PROGRESS)) addView(ProgressBar(context))
                if (args.getBoolean(CHECKBOX)) {
                    checkbox = CheckBox(context).apply { text = args.getString(CHECKBOX_TEXT) }
                    addView(checkbox)
                }
            })
        }
        return builder.create().apply { setCanceledOnTouchOutside(args.getBoolean(CANCELABLE_OUTSIDE, true)) }
    }

    class Builder internal constructor() {
        private val args = Bundle()

        fun title(title: String?) = apply { args.putString(TITLE, title) }
        fun message(message: String?) = apply { args.putString(MESSAGE, message) }
        fun positiveButton(text: String?) = apply { args.putString(POSITIVE, text) }
        fun negativeButton(text: String?) = apply { args.putString(NEGATIVE, text) }
        fun neutralButton(text: String?) = apply { args.putString(NEUTRAL, text) }
        fun cancelable(cancelable: Boolean) = apply { args.putBoolean(CANCELABLE, cancelable) }
        fun cancelableOnTouchOutside(cancelable: Boolean) = apply { args.putBoolean(CANCELABLE_OUTSIDE, cancelable) }
        fun showCheckbox(show: Boolean) = apply { args.putBoolean(CHECKBOX, show) }
        fun checkboxText(text: String?) = apply { args.putString(CHECKBOX_TEXT, text) }
        fun progress(progress: Boolean) = apply { args.putBoolean(PROGRESS, progress) }
        fun items(items: Array<String>) = apply { args.putStringArray(ITEMS, items) }
        fun extras(vararg extras: String?) = apply { args.putStringArray(EXTRAS, extras.map { it.orEmpty() }.toTypedArray()) }
        fun showAsList(asList: Boolean) = apply { args.putBoolean(AS_LIST, asList) }
        fun build(): SimpleDialogFragment = SimpleDialogFragment().also { it.arguments = Bundle(args) }
    }

    companion object {
        private const val TITLE = "title"
        private const val MESSAGE = "message"
        private const val POSITIVE = "positive"
        private const val NEGATIVE = "negative"
        private const val NEUTRAL = "neutral"
        private const val CANCELABLE = "cancelable"
        private const val CANCELABLE_OUTSIDE = "cancelable_outside"
        private const val CHECKBOX = "checkbox"
        private const val CHECKBOX_TEXT = "checkbox_text"
        private const val PROGRESS = "progress"
        private const val ITEMS = "items"
        private const val EXTRAS = "extras"
        private const val AS_LIST = "as_list"

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
