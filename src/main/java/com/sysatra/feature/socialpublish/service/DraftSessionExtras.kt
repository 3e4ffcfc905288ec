package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.DraftPreviewChannel
import com.sysatra.feature.socialpublish.service.refine.SimilarPhotoGrouper

/**
 * Extra state for the draft poster (weather / multi-place / pins).
 */
data class DraftSessionExtras(
    val useWeatherInCopy: Boolean,
    /** The captured weather snapshot id, if any. */
    val weatherSnapshotIdRaw: String?,
    val useMultiPlace: Boolean,
    val placeLabel: String?,
    val userPlaceIdRaw: String?,
    /** Groups of similar photos that were collapsed into one entry. */
    val collapsedGroups: List<SimilarPhotoGrouper.Group>,
    /**
     * Photo refs the user has pinned (picked from a collapsed group).
     */
    val draftPoolPinnedRefs: Set<String>,
    /**
     * Channel the draft preview is locked to, or `null` when none is set.
     */
    val previewChannel: DraftPreviewChannel?,
)
