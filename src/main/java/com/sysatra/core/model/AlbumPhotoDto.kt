/*
 * Models one photo entry of an album as it is exchanged in JSON through kotlinx.serialization.
 * Each snake_case wire key maps to a camelCase property, and origin uses its own name as the key.
 * fingerprintId is the only property without a default, so a payload that has only that key still
 * decodes.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys that are absent take their defaults: null, 0, false or an empty list. A JSON null sent for
 * sortOrder or isPresentationRepresentative fails to decode unless the Json instance coerces input
 * values. The "faces" key fills photoFaces. Each shared image, shared video and live-motion item
 * pairs a download token with its own BlobCryptoDto. Timestamps such as takenAt and addedAt stay
 * raw strings and are never parsed here.
 */
@Serializable
data class AlbumPhotoDto(
    @SerialName("fingerprint_id") val fingerprintId: String,
    @SerialName("content_fingerprint_id") val contentFingerprintId: String? = null,
    @SerialName("device_id") val deviceId: String? = null,
    @SerialName("local_asset_id") val localAssetId: String? = null,
    @SerialName("taken_at") val takenAt: String? = null,
    @SerialName("sort_order") val sortOrder: Int = 0,
    @SerialName("cover_thumb_url") val coverThumbUrl: String? = null,
    @SerialName("thumb_url") val thumbUrl: String? = null,
    @SerialName("share_image_url") val shareImageUrl: String? = null,
    @SerialName("share_download_token") val shareDownloadToken: String? = null,
    @SerialName("share_crypto") val shareCrypto: BlobCryptoDto? = null,
    @SerialName("share_video_download_token") val shareVideoDownloadToken: String? = null,
    @SerialName("share_video_crypto") val shareVideoCrypto: BlobCryptoDto? = null,
    @SerialName("share_video_duration_ms") val shareVideoDurationMs: Long? = null,
    @SerialName("live_motion_url") val liveMotionUrl: String? = null,
    @SerialName("live_motion_download_token") val liveMotionDownloadToken: String? = null,
    @SerialName("live_motion_crypto") val liveMotionCrypto: BlobCryptoDto? = null,
    @SerialName("is_presentation_representative") val isPresentationRepresentative: Boolean = false,
    @SerialName("presentation_group_id") val presentationGroupId: Long? = null,
    @SerialName("presentation_member_count") val presentationMemberCount: Int? = null,
    @SerialName("person_tags") val personTags: List<AlbumPersonTagDto> = emptyList(),
    @SerialName("faces") val photoFaces: List<AlbumPhotoFaceDto> = emptyList(),
    @SerialName("uploaded_by") val uploadedBy: String? = null,
    @SerialName("uploaded_by_display_name") val uploadedByDisplayName: String? = null,
    @SerialName("hi_res_user_id") val hiResUserId: String? = null,
    @SerialName("added_at") val addedAt: String? = null,
    @SerialName("face_tag_status") val faceTagStatus: String? = null,
    val origin: String? = null,
    @SerialName("owner_burst_group_key") val ownerBurstGroupKey: String? = null,
    @SerialName("presentation_sort") val presentationSort: Int? = null,
    @SerialName("print_state") val printState: String? = null,
)
