package com.zendelix.sdk.api.filter;

/**
 * Query params of a content filter.
 */
public class FilterQuery {

    public enum ParameterName {
        REGIONS("regions");

        public final String mRawValue;

        ParameterName(String rawValue) {
            mRawValue = rawValue;
        }
    }
}
