package com.sysatra.feature.timeline

/** 时间线 UI 状态快照。 */
data class TimelineUiState(
    val chipSelection: TimelineChipSelection = TimelineChipSelection.Default,
    val videoSortOrder: TimelineVideoSortOrder = TimelineVideoSortOrder.DEFAULT,
    val chipCounts: TimelineLibraryChipCounts = TimelineLibraryChipCounts(),
    val displayedPhotoCount: Int = 0,
    val gridPhotoCount: Int = 0,
    val displayedGroupCount: Int = 0,
    val sections: List<TimelineSection> = emptyList(),
    val viewerPhotos: List<TimelinePhoto> = emptyList(),
    val clusterLookupPhotos: List<TimelinePhoto> = emptyList(),
    val totalMediaCount: Int = 0,
    val foldedPoolCount: Int = 0,
    val isFullyHydrated: Boolean = true,
    val isTailHydrating: Boolean = false,
    val libraryCountsReady: Boolean = true,
)
