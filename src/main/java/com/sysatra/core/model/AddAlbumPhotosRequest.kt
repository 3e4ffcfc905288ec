/*
 * Serializable album-photos request that lists photos by fingerprint ID, with optional
 * presentation-group, burst, person-tag and face data.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only fingerprintIds must be supplied: origin falls back to userPinned and each optional list
 * falls back to null.
 */
@Serializable
data class AddAlbumPhotosRequest(
    @SerialName("fingerprint_ids") val fingerprintIds: List<String>,
    val origin: String = "userPinned",
    @SerialName("presentation_groups") val presentationGroups: List<PresentationGroupRequestDto>? = null,
    @SerialName("burst_group_keys") val burstGroupKeys: List<String>? = null,
    @SerialName("person_tags") val personTags: List<PublishPersonTagItemDto>? = null,
    val faces: List<FingerprintPhotoFacesUploadDto>? = null
)
