/*
 * Carries one local asset's capture time, content kind and fingerprint (each nullable), screenshot
 * flag and face counts; matching-person count defaults to zero.
 */
package com.sysatra.feature.shared

data class EventAlbumAutoCollectCandidateRecord(
    val localAssetId: String,
    val takenAtEpochMs: Long?,
    val contentKindRaw: String?,
    val isScreenshot: Boolean,
    val faceCount: Int,
    val meFaceCount: Int,
    val fingerprintId: String?,
    val matchingPersonCount: Int = 0,
)
