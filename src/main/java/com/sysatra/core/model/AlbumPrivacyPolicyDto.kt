package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Per-album viewer privacy policy. Both fields are optional: a missing
 * field decodes to null, and null fields are left out when encoding.
 */
@Serializable
data class AlbumPrivacyPolicyDto(
    @SerialName("show_contributor_names") val showContributorNames: Boolean? = null,
    @SerialName("strip_location_for_viewers") val stripLocationForViewers: Boolean? = null,
    @SerialName("third_party") val thirdParty: Boolean? = null,
)
