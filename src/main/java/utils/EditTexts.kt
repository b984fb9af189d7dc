package utils

import android.widget.EditText

/** Fills the field with the text (empty for null), the cursor at its end. */
fun EditText.setInitialText(text: String?) {
    setText(text.orEmpty())
    setSelection(length())
}
