package com.sysatra.feature.common

/** Capability stages of library analysis. */
enum class LibraryCapabilityStage {
    /**
     * Adding a stage requires a branch in each exhaustive when in LibraryCapabilityCopy.
     */
    ReadingLocations,
    ResolvingCities,
    AnalyzingPhotos,
    People,
    Semantic,
}
