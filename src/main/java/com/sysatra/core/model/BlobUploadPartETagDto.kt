/*
 * Pairs a part number with its etag; serialization writes the number under part_number and leaves
 * etag's key unchanged.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BlobUploadPartETagDto(
    @SerialName("part_number")
    val partNumber: Int,
    val etag: String,
)
