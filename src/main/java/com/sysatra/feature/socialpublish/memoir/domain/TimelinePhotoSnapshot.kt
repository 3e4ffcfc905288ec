package com.sysatra.feature.socialpublish.memoir.domain

/**
 * One photo or video as the timeline builder sees it: capture time, place keys and display names
 * (null when unplaced), media kind and the scores the representative pick uses.
 */
data class TimelinePhotoSnapshot(
    val localIdentifier: String,
    val takenAtMillis: Long,
    val cityKey: String?,
    val cityName: String?,
    val countryKey: String? = null,
    val countryName: String? = null,
    val isVideo: Boolean,
    val durationSeconds: Double,
    val isLivePhoto: Boolean,
    val aestheticScore: Double,
    val phashHex: String?,
    val burstGroupId: String?,
    val duplicateGroupId: String?,
    val latitude: Double?,
    val longitude: Double?,
    val isMeal: Boolean = false,
)
