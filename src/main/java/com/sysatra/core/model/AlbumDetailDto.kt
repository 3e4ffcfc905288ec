/*
 * Holds the full detail payload for one album as decoded from JSON, with snake_case keys mapped
 * onto Kotlin properties, and reduces it to the lighter AlbumDto. Decoding fills the properties,
 * then toAlbumDto copies them across. The per-photo list and the removed fingerprint IDs stay on
 * this object.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from the JSON take the listed defaults: null, an empty list, or "family" for
 * visibility. id, title, type, printStatus, the three counts, createdAt and updatedAt have no
 * default, so a payload without any of them fails to decode. The counts are taken as sent, and
 * nothing checks that printed plus unprinted equals photoCount.
 */
@Serializable
data class AlbumDetailDto(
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
    val photos: List<AlbumPhotoDto> = emptyList(),
    val policies: AlbumPoliciesDto? = null,
    @SerialName("share_storage_state") val shareStorageState: String? = null,
    @SerialName("audience_summary") val audienceSummary: AlbumAudienceSummary? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("cover_fingerprint_id") val coverFingerprintId: String? = null,
    @SerialName("cover_is_manual") val coverIsManual: Boolean? = null,
    @SerialName("description_text") val descriptionText: String? = null,
    @SerialName("description_meta") val descriptionMeta: AlbumDescriptionMetaDto? = null,
    @SerialName("description_updated_at") val descriptionUpdatedAt: String? = null,
    @SerialName("removed_fingerprint_ids") val removedFingerprintIds: List<String> = emptyList(),
) {
    // Builds the summary by passing each shared property through unchanged, with nothing converted
    // or recomputed. photos and removedFingerprintIds are not passed, so they do not reach the
    // result from this object.
    fun toAlbumDto(): AlbumDto {
        // Named arguments tie each value to its parameter, so reordering AlbumDto's constructor
        // cannot swap two fields of the same type.
        return AlbumDto(
            id = id,
            familyId = familyId,
            title = title,
            type = type,
            visibility = visibility,
            printStatus = printStatus,
            photoCount = photoCount,
            printedCount = printedCount,
            unprintedCount = unprintedCount,
            createdBy = createdBy,
            isOwnedByMe = isOwnedByMe,
            canContribute = canContribute,
            myRole = myRole,
            hasUserGrant = hasUserGrant,
            hasGroupAccess = hasGroupAccess,
            ownerDisplayName = ownerDisplayName,
            cover = cover,
            coverIsManual = coverIsManual,
            policies = policies,
            shareStorageState = shareStorageState,
            audienceSummary = audienceSummary,
            createdAt = createdAt,
            updatedAt = updatedAt,
            coverFingerprintId = coverFingerprintId,
            descriptionText = descriptionText,
            descriptionMeta = descriptionMeta,
            descriptionUpdatedAt = descriptionUpdatedAt,
        )
    }
}
