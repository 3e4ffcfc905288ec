/*
 * Maps a JSON job_id key to jobId alongside a plain status string.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExportJobCreateResponse(
    @SerialName("job_id") val jobId: String,
    val status: String,
)
