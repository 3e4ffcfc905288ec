package com.sysatra.feature.albums

import androidx.compose.runtime.Stable

/** Derived per-album state bundled into a single snapshot. */
@Stable
data class AlbumsDerivedSnapshot(
    val lifecycleCounts: Map<String, AlbumLifecycleCounts> = emptyMap(),
    val sharedUnseenCounts: Map<String, Int> = emptyMap(),
    val albumCoverByAlbumId: Map<String, AlbumCoverPresentation> = emptyMap(),
    val printCountsByAlbumId: Map<String, AlbumPrintCounts> = emptyMap(),
    val memberLocalIdsByAlbumId: Map<String, List<String>> = emptyMap(),
    /** Pre-computed group count per album. */
    val groupCountByAlbumId: Map<String, Int> = emptyMap(),
    /** Per-album in-flight upload progress (absent key = no active upload). */
    val shareUploadByAlbumId: Map<String, AlbumShareUploadProgress> = emptyMap(),
    val version: Int = 0,
)
