/*
 * Decodes the reply to creating a caption job, taking its identifier from the job_id key.
 */
package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CaptionJobCreateResponse(
    @SerialName("job_id") val jobId: String,
)
