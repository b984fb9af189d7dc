/*
 * Describes a marked point on a tour or track as an immutable value whose location is required
 * while title, icon and description are optional. The builder collects fields in mutable vars and
 * creates the value only in build.
 */
package com.zendelix.sdk.objects.ooi

import com.zendelix.sdk.objects.ApiLocation

/**
 * A marked point of a tour or track.
 */
public data class Waypoint(
    val point: ApiLocation,
    val title: String? = null,
    val icon: WaypointIcon? = null,
    val description: String? = null
) {
    public class Builder internal constructor() {
        private var point: ApiLocation? = null
        private var title: String? = null
        private var icon: WaypointIcon? = null
        private var description: String? = null

        public fun point(point: ApiLocation): Builder = apply { this.point = point }
        public fun title(title: String?): Builder = apply { this.title = title }
        public fun icon(icon: WaypointIcon?): Builder = apply { this.icon = icon }
        public fun description(description: String?): Builder = apply { this.description = description }
        /**
         * Fails with NullPointerException from the !! when point was never set.
         */
        public fun build(): Waypoint = Waypoint(point!!, title, icon, description)
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}
