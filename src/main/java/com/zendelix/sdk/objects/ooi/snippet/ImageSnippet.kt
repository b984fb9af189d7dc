/*
 * Short form of an image, always typed IMAGE, that records which roles it plays for the object it
 * belongs to; the roles are enum values read from and written as their raw API strings.
 */
package com.zendelix.sdk.objects.ooi.snippet

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import com.zendelix.sdk.objects.ApiLocation

/**
 * An image and the roles it plays for its owner (primary, gallery, profile, background).
 */
public class ImageSnippet(
    id: String,
    title: String? = null,
    point: ApiLocation? = null,
    public val relations: Set<Relation?> = emptySet()
) : OoiSnippet(id, OoiType.IMAGE, title, point) {

    /**
     * Exact set lookup; an empty set gives false for every role, and null entries, which the set's
     * element type allows, never match.
     */
    public fun hasRelation(relation: Relation): Boolean = relations.contains(relation)

    public enum class Relation(@JvmField @JsonValue public val mRawValue: String) {
        IS_PRIMARY("isPrimary"),
        IS_GALLERY("isGallery"),
        IS_PROFILE("isProfile"),
        IS_BACKGROUND("isBackground"),
        IS_FOR_DRADEZO("isForDradeZo");

        public companion object {
            /** null for an unknown value. */
            @JvmStatic
            @JsonCreator
            public fun from(rawValue: String?): Relation? = values().firstOrNull { it.mRawValue == rawValue }
        }
    }
}
