/*
 * Serializable reply that maps the JSON field job_id to jobId.
 */
package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LongformJobCreateResponse(
    @SerialName("job_id") val jobId: String
)
