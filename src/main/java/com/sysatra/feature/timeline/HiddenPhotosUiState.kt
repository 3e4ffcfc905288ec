/*
 * Immutable state holder: a count, timeline sections and two photo lists, all zero or empty by
 * default.
 */
package com.sysatra.feature.timeline

data class HiddenPhotosUiState(
    val count: Int = 0,
    val sections: List<TimelineSection> = emptyList(),
    val viewerPhotos: List<TimelinePhoto> = emptyList(),
    val clusterLookupPhotos: List<TimelinePhoto> = emptyList(),


)
