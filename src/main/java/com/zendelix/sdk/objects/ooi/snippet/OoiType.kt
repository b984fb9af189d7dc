package com.zendelix.sdk.objects.ooi.snippet

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

/**
 * The kinds of content ("objects of interest") that the API serves, by their raw API value.
 */
public enum class OoiType(@JvmField @JsonValue public val mRawValue: String) {
    TOUR("tour"),
    TRACK("track"),
    POI("poi"),
    HUT("hut"),
    LODGING("lodging"),
    GASTRONOMY("gastronomy"),
    FACILITY("facility"),
    SKIRESORT("skiresort"),
    CONDITION("condition"),
    AVALANCHE_REPORT("avalancheReport"),
    WEBCAM("webcam"),
    EVENT("event"),
    OFFER("offer"),
    STORY("story"),
    LITERATURE("literature"),
    IMAGE("image"),
    USER("user"),
    BASKET("basket"),
    TEAM_ACTIVITY("teamActivity"),
    SOCIAL_GROUP("socialGroup"),
    CHALLENGE("challenge"),
    OTHER("other");

    public companion object {
        /** null for an unknown or missing value. */
        @JvmStatic
        @JsonCreator
        public fun from(rawValue: String?): OoiType? = values().firstOrNull { it.mRawValue == rawValue }
    }
}
