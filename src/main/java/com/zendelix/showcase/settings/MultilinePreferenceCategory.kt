/*
 * Preference category whose summary text may wrap over several lines instead of being limited to
 * one.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder

class MultilinePreferenceCategory @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?
) : PreferenceCategory(
    context, attrs
) {

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // Assumes the bound layout has a TextView with the summary id.
        val summary = holder.findViewById(android.R.id.summary) as TextView
        summary.isSingleLine = false
    }
}
