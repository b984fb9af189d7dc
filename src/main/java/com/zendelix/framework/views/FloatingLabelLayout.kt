package com.zendelix.framework.views

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import android.widget.LinearLayout
import util.childViews

/** A text field under its label (the field's hint): the EditText laid out in it. */
class FloatingLabelLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /** The text field in the layout; null before it is laid in. */
    val editText: EditText?
        get() = childViews().filterIsInstance<EditText>().firstOrNull()
}
