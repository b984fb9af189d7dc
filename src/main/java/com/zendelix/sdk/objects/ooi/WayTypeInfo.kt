package com.zendelix.sdk.objects.ooi

import com.zendelix.sdk.objects.geojson.edit.WayType

/** The legend of the way types of a route (one entry a type) and where along it each part runs. */
public data class WayTypeInfo(val legend: List<LegendEntry> = emptyList(), val elements: List<Element> = emptyList()) {

    public class Builder internal constructor() {
        private var info = WayTypeInfo()
        public fun legend(legend: List<LegendEntry>): Builder = apply { info = info.copy(legend = legend) }
        public fun elements(elements: List<Element>): Builder = apply { info = info.copy(elements = elements) }
        public fun build(): WayTypeInfo = info
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}

/** One way type of the legend: its title, colour ("#rrggbb") and length (m). */
public data class LegendEntry(val type: WayType? = null, val title: String? = null, val color: String? = null, val length: Double = 0.0) {
    public fun newBuilder(): Builder = Builder(this)

    public class Builder internal constructor(private var entry: LegendEntry) {
        public fun type(type: WayType?): Builder = apply { entry = entry.copy(type = type) }
        public fun title(title: String?): Builder = apply { entry = entry.copy(title = title) }
        public fun color(color: String?): Builder = apply { entry = entry.copy(color = color) }
        public fun length(length: Double): Builder = apply { entry = entry.copy(length = length) }
        public fun build(): LegendEntry = entry
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder(LegendEntry())
    }
}

/** A part of a route on one way type, from and to as fractions (0 to 1) of the route's length. */
public data class Element(val type: WayType? = null, val from: Double = 0.0, val to: Double = 0.0, val title: String? = null) {

    public class Builder internal constructor() {
        private var element = Element()
        public fun type(type: WayType?): Builder = apply { element = element.copy(type = type) }
        public fun from(from: Double): Builder = apply { element = element.copy(from = from) }
        public fun to(to: Double): Builder = apply { element = element.copy(to = to) }
        public fun title(title: String?): Builder = apply { element = element.copy(title = title) }
        public fun build(): Element = element
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}
