/*
 * Serializable response with one URL string read from the snake_case key download_url.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BlobDownloadRedeemResponse(
    @SerialName("download_url") val downloadUrl: String,
)
