/*
 * Carries an album's original-file policy through kotlinx.serialization JSON, mapping snake_case
 * keys to properties.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so absent keys decode to null.
 */
@Serializable
data class AlbumOriginalPolicyDto(
    val mode: String? = null,
    @SerialName("ttl_days") val ttlDays: Int? = null,
    @SerialName("allow_batch_request") val allowBatchRequest: Boolean? = null,
    @SerialName("auto_approve_delivery_link") val autoApproveDeliveryLink: Boolean? = null,
)
