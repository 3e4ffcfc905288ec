/*
 * Serializable response with a released count and freed bytes; missing JSON keys decode as zero.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CloudShareAlbumReleaseResponseDto(
    @SerialName("released_count") val releasedCount: Int = 0,
    @SerialName("bytes_freed") val bytesFreed: Long = 0,
)
