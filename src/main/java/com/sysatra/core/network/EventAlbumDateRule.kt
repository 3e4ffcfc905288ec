/*
 * Maps an album's date rule, its enabled flag and optional millisecond window, to snake_case JSON
 * keys; absent window keys decode as null.
 */
package com.sysatra.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EventAlbumDateRule(
    @SerialName("album_id")
    val albumId: String,
    @SerialName("is_enabled")
    val isEnabled: Boolean,
    @SerialName("window_start_ms")
    val windowStartMs: Long? = null,
    @SerialName("window_end_ms")
    val windowEndMs: Long? = null,
)
