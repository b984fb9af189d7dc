package com.zendelix.sdk.objects.ooi

/** The pole a signpost stands on. */
public class Pole internal constructor() {
    public fun newBuilder(): Builder = Builder(this)
    public class Builder internal constructor(private val value: Pole) { public fun build(): Pole = value }
    public companion object { @JvmStatic public fun builder(): Builder = Builder(Pole()) }
}

/** How the editors rate a tour. */
public class RatingInfo internal constructor() {
    public fun newBuilder(): Builder = Builder(this)
    public class Builder internal constructor(private val value: RatingInfo) { public fun build(): RatingInfo = value }
    public companion object { @JvmStatic public fun builder(): Builder = Builder(RatingInfo()) }
}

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

/** Whether a tour is worth doing in each month, January first; null where unset. */
public class Season private constructor(private val months: List<State?>) {

    /** The state of the month, 1 (January) to 12. */
    public fun month(month: Int): State? = months[month - 1]

    public fun newBuilder(): Builder = Builder(months.toMutableList())

    public enum class State { YES, NO, DEPENDS }

    public class Builder internal constructor(private val months: MutableList<State?>) {
        private fun set(month: Int, state: State?): Builder = apply { months[month - 1] = state }
        public fun january(state: State?): Builder = set(1, state)
        public fun february(state: State?): Builder = set(2, state)
        public fun march(state: State?): Builder = set(3, state)
        public fun april(state: State?): Builder = set(4, state)
        public fun may(state: State?): Builder = set(5, state)
        public fun june(state: State?): Builder = set(6, state)
        public fun july(state: State?): Builder = set(7, state)
        public fun august(state: State?): Builder = set(8, state)
        public fun september(state: State?): Builder = set(9, state)
        public fun october(state: State?): Builder = set(10, state)
        public fun november(state: State?): Builder = set(11, state)
        public fun december(state: State?): Builder = set(12, state)
        public fun build(): Season = Season(months.toList())
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder(MutableList(12) { null })
    }
}
