package com.zendelix.sdk.objects.search;

/**
 * An entry that the suggest API offers for a text.
 */
public class Suggestion {

    public enum Type {
        TOUR("tour"),
        POI("poi"),
        HUT("hut"),
        REGION("region"),
        CATEGORY("category"),
        SEARCH("search");

        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }

        /** null for an unknown value. */
        public static Type from(String rawValue) {
            for (Type type : values()) {
                if (type.mRawValue.equals(rawValue)) {
                    return type;
                }
            }
            return null;
        }
    }
}
