package com.zendelix.sdk.objects.ooi

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/** Marks that the editors give content. */
public enum class Label(@JvmField @JsonValue public val mRawValue: String) {
    CLASSIFIED_POI("classifiedPoi"),
    PLAN("plan");

    public companion object {
        /** null for an unknown value. */
        @JvmStatic
        @JsonCreator
        public fun from(rawValue: String?): Label? = values().firstOrNull { it.mRawValue == rawValue }
    }
}

/** A property of content by name, e.g. how accessible it is, and its title for the user. */
public data class Tag(val name: String = "", val title: String = "")

/** Properties of one kind, e.g. the kinds of ground of a tour. */
public data class TagGroup(val title: String = "", val tags: List<Tag> = emptyList())

/** What the map shows of a place. */
public data class MapContentOption(val name: String? = null)

/** Another object that content points at. */
public data class RelatedOoi(
    val id: String? = null,
    val category: Category? = null,
    val point: ApiLocation? = null,
    val title: String? = null,
    val type: OoiType? = null
) {
    public class Builder internal constructor() {
        private var ooi = RelatedOoi()
        public fun id(id: String?): Builder = apply { ooi = ooi.copy(id = id) }
        public fun category(category: Category?): Builder = apply { ooi = ooi.copy(category = category) }
        public fun point(point: ApiLocation?): Builder = apply { ooi = ooi.copy(point = point) }
        public fun title(title: String?): Builder = apply { ooi = ooi.copy(title = title) }
        public fun type(type: OoiType?): Builder = apply { ooi = ooi.copy(type = type) }
        public fun build(): RelatedOoi = ooi
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}

/** An avalanche report: its texts and the dangers by time of day. */
public data class Report(val texts: Texts? = null, val dangers: List<Danger>? = null)

/** The danger levels (1 to 5) below and above the treeline. */
public data class Danger(val daytime: Daytime? = null, val dangerLevels: DangerLevels = DangerLevels()) {
    public data class DangerLevels(val bottom: Int = 0, val top: Int = 0)
}

public enum class Daytime { ALLDAY, MORNING, AFTERNOON }
