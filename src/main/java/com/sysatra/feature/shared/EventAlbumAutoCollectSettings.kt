/*
 * Holds an immutable set of auto-collect options: an optional time window, person filters and
 * toggles, all defaulted so a no-argument constructor yields usable settings.
 */
package com.sysatra.feature.shared

import kotlinx.serialization.Serializable

/**
 * Kotlinx serialization fills any field missing from decoded input with its default, so input
 * lacking some fields still decodes.
 */
@Serializable
data class EventAlbumAutoCollectSettings(
    val isEnabled: Boolean = true,
    val windowStartEpochMs: Long? = null,
    val windowEndEpochMs: Long? = null,
    val personNames: List<String> = emptyList(),
    val personMinimumCooccurrence: Int = 1,
    val includeScreenshots: Boolean = false,
    val skipOnlyMe: Boolean = false,
    val includePersonActivityPhotos: Boolean = false,
    val wifiOnly: Boolean = true,
    val previewBeforeCollect: Boolean = true,
)
