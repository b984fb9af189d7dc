package com.zendelix.showcase.framework

import java.io.Serializable

/** What a [PickerFragment] offers. */
object PickerModels {

    /** An entry: its title, the tag that names what it stands for, and whether it is chosen. */
    class Item(
        val title: String,
        val tag: String,
        val subtitle: String?,
        val iconResId: Int,
        val iconUrl: String?
    ) : Serializable {
        var isSelected: Boolean = false
    }
}
