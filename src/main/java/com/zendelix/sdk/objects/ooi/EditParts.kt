package com.zendelix.sdk.objects.ooi

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

/** The pole a signpost stands on. */
public class Pole internal constructor() {
    public fun newBuilder(): Builder = Builder(this)
    public class Builder internal constructor(private val value: Pole) { public fun build(): Pole = value }
    public companion object { @JvmStatic public fun builder(): Builder = Builder(Pole()) }
}

/** How the editors rate a tour: experience, landscape, stamina and technique, each from 1 to 6; null where unrated. */
public data class RatingInfo internal constructor(
    val experience: Int? = null,
    val landscape: Int? = null,
    val stamina: Int? = null,
    val technique: Int? = null
) {
    public fun newBuilder(): Builder = Builder(this)
    public class Builder internal constructor(private var value: RatingInfo) {
        public fun experience(experience: Int?): Builder = apply { value = value.copy(experience = experience) }
        public fun landscape(landscape: Int?): Builder = apply { value = value.copy(landscape = landscape) }
        public fun stamina(stamina: Int?): Builder = apply { value = value.copy(stamina = stamina) }
        public fun technique(technique: Int?): Builder = apply { value = value.copy(technique = technique) }
        public fun build(): RatingInfo = value
    }
    public companion object { @JvmStatic public fun builder(): Builder = Builder(RatingInfo()) }
}

/** The cross-country skiing techniques a tour is groomed for, and when it was groomed last (ISO 8601). */
public data class WinterInfo(
    val crossCountrySkiingTechniques: Set<SkiingTechnique>? = null,
    val lastGrooming: String? = null
) {
    public class Builder internal constructor(private var value: WinterInfo) {
        public fun crossCountrySkiingTechniques(techniques: Set<SkiingTechnique>?): Builder =
            apply { value = value.copy(crossCountrySkiingTechniques = techniques) }
        public fun lastGrooming(lastGrooming: String?): Builder = apply { value = value.copy(lastGrooming = lastGrooming) }
        public fun build(): WinterInfo = value
    }
    public companion object { @JvmStatic public fun builder(): Builder = Builder(WinterInfo()) }
}

public enum class SkiingTechnique { CLASSIC, SKATING }

/** What a signpost shows. */
public class SignpostInfo internal constructor() {
    public fun newBuilder(): Builder = Builder(this)
    public class Builder internal constructor(private val value: SignpostInfo) { public fun build(): SignpostInfo = value }
    public companion object { @JvmStatic public fun builder(): Builder = Builder(SignpostInfo()) }
}

/** What the app changed on a tour the user planned: the figures it worked out. */
public data class TourClientEdit internal constructor(val metrics: Metrics? = null) {
    public fun newBuilder(): Builder = Builder(this)
    public class Builder internal constructor(private var value: TourClientEdit) {
        public fun metrics(metrics: Metrics?): Builder = apply { value = value.copy(metrics = metrics) }
        public fun build(): TourClientEdit = value
    }
    public companion object { @JvmStatic public fun builder(): Builder = Builder(TourClientEdit()) }
}

/** A user's or organisation's pages on the web. */
public class WebProfile internal constructor() {
    public fun newBuilder(): Builder = Builder(this)
    public class Builder internal constructor(private val value: WebProfile) { public fun build(): WebProfile = value }
    public companion object { @JvmStatic public fun builder(): Builder = Builder(WebProfile()) }
}

/** Whether a tour is worth doing in each month, January first; null where unset. In JSON the twelve states. */
public class Season @JsonCreator(mode = JsonCreator.Mode.DELEGATING) private constructor(@field:JsonValue private val months: List<State?>) {

    /** The state of the month, 1 (January) to 12. */
    public fun month(month: Int): State? = months[month - 1]

    public fun newBuilder(): Builder = Builder(months.toMutableList())

    public enum class State { YES, NO, DEPENDS }

    public class Builder internal constructor(private val months: MutableList<State?>) {
        /** The state of the month, 1 (January) to 12. */
        public fun month(month: Int, state: State?): Builder = apply { months[month - 1] = state }
        public fun january(state: State?): Builder = month(1, state)
        public fun february(state: State?): Builder = month(2, state)
        public fun march(state: State?): Builder = month(3, state)
        public fun april(state: State?): Builder = month(4, state)
        public fun may(state: State?): Builder = month(5, state)
        public fun june(state: State?): Builder = month(6, state)
        public fun july(state: State?): Builder = month(7, state)
        public fun august(state: State?): Builder = month(8, state)
        public fun september(state: State?): Builder = month(9, state)
        public fun october(state: State?): Builder = month(10, state)
        public fun november(state: State?): Builder = month(11, state)
        public fun december(state: State?): Builder = month(12, state)
        public fun build(): Season = Season(months.toList())
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder(MutableList(12) { null })
    }
}
