/*
 * Seven constants, each naming one kind of library-level processing progress.
 */
package com.sysatra.feature.common

/** 时间线库处理进度的七类库级进度。 */
enum class TimelineLibraryProgressKind {
    Locations,
    Classification,
    SimilarPhotos,
    People,
    SearchIndex,
    City,
    PlaceInference,
}
