/*
 * Identifies which scan stage a progress row reports on.
 */
package com.sysatra.feature.common

enum class TurboProgressRowKind {
    Locations,
    Classification,
    City,
    PlaceInference,
    SimilarPhotos,
    People,
    SearchIndex,
}
