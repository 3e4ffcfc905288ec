package com.sysatra.feature.albums

/** UI row for the album "add photos" picker. */
data class AlbumAddPhotoItem(
    val localAssetId: String,
    val fingerprintId: String?,
    val uri: String,
    val isUnconfirmed: Boolean,
    /** Burst frames behind a collapsed tile. */
    val burstCount: Int? = null,
    /** Local photos sharing this fingerprint. */
    val duplicateCount: Int? = null,
    val isVideo: Boolean = false,
    val isLivePhoto: Boolean = false,
    val durationMs: Long = 0L,
)
