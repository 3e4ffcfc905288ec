package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Status of a data export job; download_url is present once the job is ready.
 */
@Serializable
data class ExportJobStatusResponse(
    @SerialName("job_id") val jobId: String,
    val status: String,
    @SerialName("download_url") val downloadUrl: String? = null,
)
