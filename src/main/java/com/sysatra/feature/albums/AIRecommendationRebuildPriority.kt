/*
 * Priority levels that an AI recommendation rebuild can be marked with.
 */
package com.sysatra.feature.albums

enum class AIRecommendationRebuildPriority {
    Normal,
    AfterScanComplete,
    UserVisible,
    DuringScan,
}
