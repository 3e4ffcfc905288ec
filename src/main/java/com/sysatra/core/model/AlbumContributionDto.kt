package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single contribution-manifest entry: the photo's fingerprint, who added it and when.
 */
@Serializable
data class AlbumContributionDto(
    @SerialName("fingerprint_id") val fingerprintId: String,
    @SerialName("contributor_id") val contributorId: String,
    @SerialName("added_at") val addedAt: String,
)
