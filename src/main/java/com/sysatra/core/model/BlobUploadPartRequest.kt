/*
 * Request body that names one upload part by its upload token and part number, serialized under
 * the snake_case keys upload_token and part_number.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BlobUploadPartRequest(
    @SerialName("upload_token")
    val uploadToken: String,
    @SerialName("part_number")
    val partNumber: Int,
)
