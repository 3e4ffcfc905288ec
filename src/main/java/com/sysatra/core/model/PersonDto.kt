/*
 * Describes a person record exchanged as JSON through kotlinx.serialization, mapping snake_case
 * wire names to camelCase properties.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and displayName must be present when decoding; every other field falls back to false,
 * null or an empty string when absent, so sparser payloads still parse.
 */
@Serializable
data class PersonDto(
    val id: String,
    @SerialName("display_name") val displayName: String,
    val shared: Boolean = false,
    @SerialName("has_centroid") val hasCentroid: Boolean = false,
    @SerialName("centroid_model")
    val centroidModel: String? = null,

    @SerialName("centroid_b64") val centroidB64: String? = null,

    @SerialName("created_by") val createdBy: String = "",
    @SerialName("created_by_display_name") val createdByDisplayName: String = "",
    @SerialName("is_owned_by_me") val isOwnedByMe: Boolean = false,
    @SerialName("me_for_user_id") val meForUserId: String? = null,
    @SerialName("is_me_for_current_user") val isMeForCurrentUser: Boolean = false,
    @SerialName("me_display_name") val meDisplayName: String? = null,
)
