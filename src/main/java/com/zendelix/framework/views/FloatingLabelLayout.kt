package com.zendelix.framework.views

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import android.widget.LinearLayout

/** A text field under its label (the field's hint): the EditText laid out in it. */
class FloatingLabelLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /** The text field in the layout; null before it is laid in. */
    val editText: EditText?
        get() = (0 until childCount).map { getChildAt(it) }.firstOrNull { it is EditText } as EditText?
}
