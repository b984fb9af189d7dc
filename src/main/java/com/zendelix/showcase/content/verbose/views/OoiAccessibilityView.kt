package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.widget.LinearLayout

/** Shows how accessible a place is, by the kind of impairment. */
open class OoiAccessibilityView(context: Context) : LinearLayout(context) {

    enum class ImpairmentType { WALKINGDISABILITY, HEARINGIMPAIRMENT, VISUALIMPAIRMENT, COGNITIVDISABILITY }
}
