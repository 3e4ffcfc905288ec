/*
 * Holds one album record for kotlinx.serialization, mapping snake_case keys to camelCase
 * properties through @SerialName. The required fields are identity, title, type, print status,
 * three counts and two timestamps, and everything else is optional.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if any property without a default is missing. Defaulted properties may be absent:
 * a missing visibility becomes "family" and a missing recent_contributions becomes an empty list.
 * The three counts are separate fields, and nothing here checks that printed plus unprinted equals
 * photo count.
 */
@Serializable
data class AlbumDto(
    val id: String,
    @SerialName("family_id") val familyId: String? = null,
    val title: String,
    val type: String,
    val visibility: String = "family",
    @SerialName("print_status") val printStatus: String,
    @SerialName("photo_count") val photoCount: Int,
    @SerialName("printed_count") val printedCount: Int,
    @SerialName("unprinted_count") val unprintedCount: Int,
    @SerialName("created_by") val createdBy: String? = null,
    @SerialName("is_owned_by_me") val isOwnedByMe: Boolean? = null,
    @SerialName("can_contribute") val canContribute: Boolean? = null,
    @SerialName("my_role") val myRole: String? = null,
    @SerialName("has_user_grant") val hasUserGrant: Boolean? = null,
    @SerialName("has_group_access") val hasGroupAccess: Boolean? = null,
    @SerialName("owner_display_name") val ownerDisplayName: String? = null,
    val cover: AlbumCoverDto? = null,
    @SerialName("cover_is_manual") val coverIsManual: Boolean? = null,
    @SerialName("recent_contributions") val recentContributions: List<AlbumContributionDto> = emptyList(),
    val policies: AlbumPoliciesDto? = null,
    @SerialName("share_storage_state") val shareStorageState: String? = null,
    @SerialName("audience_summary") val audienceSummary: AlbumAudienceSummary? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("cover_fingerprint_id") val coverFingerprintId: String? = null,
    @SerialName("description_text") val descriptionText: String? = null,
    @SerialName("description_meta") val descriptionMeta: AlbumDescriptionMetaDto? = null,
    @SerialName("description_updated_at") val descriptionUpdatedAt: String? = null,
)
