package com.sysatra.feature.timeline

/**
 * Timeline browse snapshot for library-chip switches.
 */
data class TimelineGridCore(
    val chipSelection: TimelineChipSelection = TimelineChipSelection.Default,
    val videoSortOrder: TimelineVideoSortOrder = TimelineVideoSortOrder.DEFAULT,
    val chipCounts: TimelineLibraryChipCounts = TimelineLibraryChipCounts(),
    val displayedPhotoCount: Int = 0,
    val gridPhotos: List<TimelinePhoto> = emptyList(),
    val viewerPhotos: List<TimelinePhoto> = emptyList(),
    val clusterLookupPhotos: List<TimelinePhoto> = emptyList(),
    val totalMediaCount: Int = 0,
    val foldedPoolCount: Int = 0,
) {
    /**
     * Filter-switch generation this core was built under, set by [TimelineGridCoreCommitGate].
     * Kept out of the constructor, so equality and copies ignore it.
     */
    @Volatile
    var filterCommitGen: Long = 0L
}
