package com.zendelix.showcase.analytics

/**
 * The search filters whose use is counted.
 */
enum class FilterType {
    TYPE,
    REGION,
    CATEGORY
}
