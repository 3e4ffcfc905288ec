/*
 * Carries the callbacks, labels and flags for a photo viewer's bottom bar as one value object
 * built by the caller.
 */
package com.sysatra.feature.timeline

import com.sysatra.feature.shared.PhotoViewerOriginalAccess

/**
 * Only onShare, onInfo and onFoldPrimary must be supplied; every other callback and label defaults
 * to null, originalAccess defaults to NotApplicable, and isMemoirFirstScreenPhoto can be null,
 * true or false. Since this is a data class, equality compares the lambdas by identity, so two
 * instances built with fresh lambdas are unequal even when they hold the same values.
 */
data class PhotoViewerBottomBarActions(
    val onShare: () -> Unit,
    val onAddToAlbum: (() -> Unit)? = null,
    val onInfo: () -> Unit,
    val onFoldPrimary: () -> Unit,
    val onSetAsSceneCover: (() -> Unit)? = null,
    val onRemoveFromScene: (() -> Unit)? = null,
    val onNotDuplicate: (() -> Unit)? = null,
    val onPreparePrint: (() -> Unit)? = null,
    val onMarkExternalPrint: (() -> Unit)? = null,
    val onHide: (() -> Unit)? = null,
    val onUnhide: (() -> Unit)? = null,
    val onDeleteFromLibrary: (() -> Unit)? = null,
    val onRemoveFromAlbum: (() -> Unit)? = null,
    val onSetAlbumCover: (() -> Unit)? = null,
    val onOpenNearby: (() -> Unit)? = null,
    val onSetAsPersonCover: (() -> Unit)? = null,
    /** Optional; defaults to a null label */
    val setAsPersonCoverLabel: String? = null,
    val onNotThisPerson: (() -> Unit)? = null,
    val notThisPersonLabel: String? = null,
    val onRequestOriginal: (() -> Unit)? = null,
    val originalAccess: PhotoViewerOriginalAccess = PhotoViewerOriginalAccess.NotApplicable,
    val onSaveOriginal: (() -> Unit)? = null,
    val isMemoirFirstScreenPhoto: Boolean? = null,
    val onSetAsMemoirFirstScreen: (() -> Unit)? = null,
    val onMoveToMemoirCandidates: (() -> Unit)? = null,
    val onJumpToTimeline: (() -> Unit)? = null,
    val onUnbind: (() -> Unit)? = null,
    val unbindLabel: String? = null,
)
