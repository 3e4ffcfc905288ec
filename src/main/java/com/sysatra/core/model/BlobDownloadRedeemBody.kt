/*
 * Serializable request body that sends a single token under the snake_case key download_token.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BlobDownloadRedeemBody(
    @SerialName("download_token") val downloadToken: String,
)
