package com.zendelix.sdk.objects.search;

import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * The kinds of content that a search can ask for.
 */
public enum SearchType {
    TOUR("tour"),
    POI("poi"),
    HUT("hut"),
    LODGING("lodging"),
    EVENT("event"),
    CHALLENGE("challenge"),
    BASKET("basket"),
    AVALANCHE_REPORT("avalancheReport");

    public final String mRawValue;

    SearchType(String rawValue) {
        mRawValue = rawValue;
    }

    /** null for an unknown value. */
    public static SearchType from(String rawValue) {
        for (SearchType type : values()) {
            if (type.mRawValue.equals(rawValue)) {
                return type;
            }
        }
        return null;
    }

    /** The search for content of that type; null when there is none. */
    public static SearchType from(OoiType ooiType) {
        return ooiType == null ? null : from(ooiType.mRawValue);
    }
}
