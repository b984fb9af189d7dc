package app.support

import android.text.Editable
import android.text.TextWatcher

/** A TextWatcher that is told only the text after each edit. */
abstract class SimpleTextWatcher : TextWatcher {

    abstract fun onTextEdited(editable: Editable)

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable) = onTextEdited(s)
}
