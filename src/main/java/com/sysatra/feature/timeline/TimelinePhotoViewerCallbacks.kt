package com.sysatra.feature.timeline

/**
 * Optional callbacks and capability hooks for the timeline photo viewer.
 */
data class TimelinePhotoViewerCallbacks(
    val onSetBurstRepresentative: (Long) -> Unit = {},
    val onDetachFromScene: (Long, onComplete: (Long) -> Unit) -> Unit = { _, _ -> },
    val onMarkNotDuplicate: (Long) -> Unit = {},
    val onMarkAsFolded: (Long) -> Unit = {},
    val onMarkAsPhoto: (Long) -> Unit = {},
    val onAddToPrintQueue: (List<Long>) -> Unit = {},
    val onMarkExternalPrint: (List<Long>) -> Unit = {},
    val onNavigateToPhoto: (Long) -> Unit = {},
    val onHide: (Long) -> Unit = {},
    val onUnhide: (Long) -> Unit = {},
    val onDeleteFromLibrary: ((Long) -> Unit)? = null,
    val resolveFingerprintId: suspend (Long) -> String? = { null },
    val resolvePlaceName: suspend (TimelinePhoto) -> String? = { null },
    val onOpenNearby: ((latitude: Double, longitude: Double) -> Unit)? = null,
    val setAsPersonCoverLabel: String? = null,
    val onSetAsPersonCover: ((Long) -> Unit)? = null,
    val notThisPersonLabel: String? = null,
    val onNotThisPerson: ((Long) -> Unit)? = null,
    val isMemoirFirstScreenPhoto: ((Long) -> Boolean)? = null,
    val onSetAsMemoirFirstScreen: ((Long) -> Unit)? = null,
    val onMoveToMemoirCandidates: ((Long) -> Unit)? = null,
    val onUnbind: ((TimelinePhoto) -> Unit)? = null,
    /** Custom label for the unbind action. */
    val unbindLabel: String? = null,
    val onJumpToTimeline: ((TimelinePhoto) -> Unit)? = null,
    val onAddToAlbum: ((photoId: Long, fingerprintId: String) -> Unit)? = null,
)
