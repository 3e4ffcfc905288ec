/*
 * Holds one photo or video entry as an immutable value; unset size, duration and added date
 * default to zero, location to null.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

/**
 * The generated serializer treats defaulted properties as optional, so decoding accepts input that
 * lacks them.
 */
@Serializable
data class MediaPhotoItem(
    val id: Long,
    val uri: String,
    val dateTakenMillis: Long,
    val displayName: String?,
    val width: Int = 0,
    val height: Int = 0,
    val relativePath: String? = null,
    val isVideo: Boolean = false,
    val durationMs: Long = 0L,
    val isLivePhoto: Boolean = false,
    val dateAddedEpochSeconds: Long = 0L,
    val latitude: Double? = null,
    val longitude: Double? = null
)
