package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The faces found on one photo, uploaded with the photo's fingerprint id. */
@Serializable
data class FingerprintPhotoFacesUploadDto(
    @SerialName("fingerprint_id") val fingerprintId: String,
    val faces: List<PhotoFaceUploadItemDto> = emptyList(),
)
