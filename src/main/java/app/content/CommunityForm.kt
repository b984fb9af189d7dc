package app.content

import android.content.Context
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.zendelix.thueringerwald.R
import utils.DimensionUtils

/**
 * A form of the community screens: an introduction, text fields (hint and input type each) and a
 * submit button; the server's answer shows below.
 */
class CommunityForm(context: Context, intro: CharSequence?, @StringRes submit: Int, vararg fields: Pair<Int, Int>) : LinearLayout(context) {

    val fields: List<EditText> = fields.map { (hint, type) ->
        EditText(context).apply {
            setHint(hint)
            inputType = InputType.TYPE_CLASS_TEXT or type
        }
    }
    private val result = TextView(context).apply { setTextColor(ContextCompat.getColor(context, R.color.framework__text)) }
    private val button = Button(context).apply { setText(submit) }

    init {
        orientation = VERTICAL
        val padding = DimensionUtils.dpToPx(context, 16f)
        setPadding(padding, padding, padding, padding)
        addView(TextView(context).apply {
            text = intro
            setTextColor(ContextCompat.getColor(context, R.color.framework__text))
        })
        this.fields.forEach { addView(it) }
        addView(button)
        addView(result)
    }

    /** The texts of the fields, in their order, when the button is tapped. */
    fun onSubmit(submit: (List<String>) -> Unit) {
        button.setOnClickListener { submit(fields.map { it.text.toString().trim() }) }
    }

    fun showResult(text: CharSequence) {
        result.text = text
    }
}
