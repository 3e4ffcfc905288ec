/*
 * Causes that can be given when AI recommendations are marked dirty.
 */
package com.sysatra.feature.albums

enum class AIRecommendationDirtyReason {
    IndexedBatch,
    ScanCompleted,
    PersonNaming,
    Geocoding,
}
