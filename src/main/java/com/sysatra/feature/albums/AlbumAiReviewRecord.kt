package com.sysatra.feature.albums

/** Minimal snapshot of a record shown in the review sheet. */
data class AlbumAiReviewRecord(
    val localId: String,
    val fingerprintId: String?,
    val uri: String?,
)
