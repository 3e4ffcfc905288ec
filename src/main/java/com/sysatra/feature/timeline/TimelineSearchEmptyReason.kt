/*
 * Enumerates the reasons a search may report for showing no results.
 */
package com.sysatra.feature.timeline

enum class TimelineSearchEmptyReason {
    NONE,
    NATURAL_LANGUAGE_UNAVAILABLE,
    CLIP_SEMANTIC_UNAVAILABLE,
    CONTENT_NO_MATCH,
    CONTENT_UNSUPPORTED,
    NO_RESULTS,
}
