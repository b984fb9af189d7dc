package com.zendelix.sdk.objects.platformdata

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

/** An entry of the platform's fixed lists, e.g. a kind of signpost pole. */
public data class PlatformDataObject(val id: String = "", val title: String? = null)

/** Parts of the editors that a category offers beyond the common ones. */
public enum class ResolvableView(@JvmField @JsonValue public val mRawValue: String) {
    EXPOSITION_AND_RISK_POTENTIAL_EDIT("expositionAndRiskPotentialEdit"),
    BELAY_BLOCK_EDIT("belayBlockEdit"),
    CROSS_COUNTRY_SKIING_TECHNIQUE_EDIT("crossCountrySkiingTechniqueEdit"),
    CROSS_COUNTRY_SKIING_LAST_GROOMING("crossCountrySkiingLastGrooming");

    public companion object {
        /** null for an unknown value. */
        @JvmStatic
        @JsonCreator
        public fun from(rawValue: String?): ResolvableView? = values().firstOrNull { it.mRawValue == rawValue }
    }
}
