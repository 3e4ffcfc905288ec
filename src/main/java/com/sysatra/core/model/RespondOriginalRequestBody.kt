/*
 * Serializable body pairing an action with optional approved and rejected photo id lists and a
 * rejection reason.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Optional fields default to null, so only action must be given.
 */
@Serializable
data class RespondOriginalRequestBody(
    val action: String,
    @SerialName("approved_photo_ids") val approvedPhotoIds: List<String>? = null,
    @SerialName("rejected_photo_ids") val rejectedPhotoIds: List<String>? = null,
    @SerialName("rejection_reason") val rejectionReason: String? = null,
)
