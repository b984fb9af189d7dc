package com.zendelix.showcase.map

import android.app.Activity

/**
 * How a screen lays out the map: the padding that keeps the map's content clear of what lies over it,
 * and whether the map adds its own (auto padding).
 */
class MapState(val padding: MapPadding, val autoPadding: Boolean) {

    fun newBuilder(): Builder = Builder(padding, autoPadding)

    class Builder internal constructor(private var padding: MapPadding, private var autoPadding: Boolean) {

        /** How far a floating button over the map's bottom edge moves up to stay clear of the bottom padding. */
        fun fabOffset(@Suppress("UNUSED_PARAMETER") activity: Activity?): Int = -padding.bottom

        fun bottomPadding(): Int = padding.bottom

        fun sidePadding(): Int = padding.left

        fun withBottomPadding(bottom: Int): Builder = apply {
            padding = MapPadding(padding.left, padding.top, padding.right, bottom, bottom > 0)
        }

        fun withAutoPadding(autoPadding: Boolean): Builder = apply { this.autoPadding = autoPadding }

        fun build(): MapState = MapState(padding, autoPadding)
    }

    companion object {
        /** The padding for the activity alone. */
        @JvmStatic
        fun forActivity(activity: Activity): MapState = MapState(MapPadding.forActivity(activity), true)
    }
}
