/*
 * Serializable request body carrying a batch identifier, keyed batch_id, along with the image
 * inputs for that batch.
 */
package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class VisionDigestAPIRequest(
    @SerialName("batch_id")
    val batchId: String,
    val images: List<VisionDigestImageInput>
)
