package com.sysatra.feature.timeline

import com.sysatra.core.model.AlbumDto
import com.sysatra.feature.shared.PhotoViewerOriginalAccess

/**
 * Bundle of album-host callbacks and viewer-state providers for the album-flavoured
 * photo viewer.
 */
internal data class AlbumPhotoViewerCallbacks(
    val onRemoveFromAlbum: (String) -> Unit = {},
    val onRemoveFromAlbumConfirmed: (String) -> Unit = {},
    val onSetAlbumCover: (String) -> Unit = {},
    val onAddToPrintQueue: (String) -> Unit = {},
    val onOpenNearby: (lat: Double, lng: Double) -> Unit = { _, _ -> },
    val canRemoveFromAlbum: (String) -> Boolean = { false },
    val canSetAlbumCover: Boolean = false,
    val canAddToAlbum: (String) -> Boolean = { true },
    val hostCanModerate: Boolean = false,
    val hostCanContribute: Boolean = false,
    // Resolves a contribution's uploader for the photo currently being viewed
    // (by content fingerprint). Defaults to an unknown uploader (null).
    val hostUploadedByForFingerprint: (String) -> String? = { null },
    val hostAlbum: AlbumDto? = null,
    val canRequestOriginal: (String) -> Boolean = { false },
    val originalAccess: (String) -> PhotoViewerOriginalAccess = {
        PhotoViewerOriginalAccess.NotApplicable
    },
    // Version counter for the results of originalAccess.
    val originalAccessEpoch: Long = 0L,
    val onRequestOriginal: (String) -> Unit = {},
    // One-tap "save original" for the given photo.
    val onSaveOriginal: (String) -> Unit = {},
    // Jumps to the given photo's spot in the timeline. Null = the affordance
    // isn't offered.
    val onJumpToTimeline: ((TimelinePhoto) -> Unit)? = null,
)
