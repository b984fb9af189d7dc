package com.zendelix.showcase.map

import android.app.Activity

/**
 * How a screen lays out the map: the padding that keeps the map's content clear of what lies over
 * it, and whether the map adds its own.
 */
class MapState(val padding: MapPadding, val autoPadding: Boolean) {

    fun newBuilder(): Builder = Builder(padding, autoPadding)

    class Builder internal constructor(private var padding: MapPadding, private var autoPadding: Boolean) {

        /** How far a button over the map's bottom moves up to stay clear of the bottom padding. */
        fun fabOffset(@Suppress("UNUSED_PARAMETER") activity: Activity?): Int = -padding.bottom

        fun bottomPadding(): Int = padding.bottom

        fun sidePadding(): Int = padding.left

        fun withBottomPadding(bottom: Int) = apply { padding = padding.run { MapPadding(left, top, right, bottom, bottom > 0) } }

        fun withAutoPadding(autoPadding: Boolean) = apply { this.autoPadding = autoPadding }

        fun build(): MapState = MapState(padding, autoPadding)
    }

    companion object {
        @JvmStatic
        fun forActivity(activity: Activity): MapState = MapState(MapPadding.forActivity(activity), true)
    }
}
