/*
 * Holds one photo or video entry for an album's detail view as a single immutable value, covering
 * its identifiers, local and remote sources, timestamps, quality flags, presentation grouping,
 * video and live-motion sharing data with their crypto descriptors, location and people tags.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.BlobCryptoDto
import com.sysatra.feature.common.PhotoGridVideoShareStatus

/**
 * Callers must always pass mediaId, uri, remoteThumbUrl, fingerprintId and dateTakenMillis, though
 * the first three may be null; the rest have defaults. Being a data class, equality, hashing and
 * copy cover every field, including the personDisplayNames list. isPresentationRepresentative
 * defaults to true even when presentationGroupId is null.
 */
data class AlbumDetailPhotoItem(
    val mediaId: Long?,
    val localAssetId: String? = null,
    val uri: String?,
    val remoteThumbUrl: String?,
    val coverThumbUrl: String? = null,
    val fingerprintId: String,
    val dateTakenMillis: Long,
    val addedAtMillis: Long = 0L,
    val isUnseenNew: Boolean = false,
    val contributorId: String = "",
    val hiResUserId: String = "",
    val printedAtMillis: Long? = null,
    val isBlurry: Boolean = false,
    val hasClosedEyes: Boolean = false,
    val longEdgePixels: Int = 0,
    val presentationGroupId: Long? = null,
    val presentationMemberCount: Int? = null,
    val isPresentationRepresentative: Boolean = true,
    val isVideo: Boolean = false,
    val durationMs: Long = 0L,
    val isLivePhoto: Boolean = false,
    val isLocalOnlyInSharedAlbum: Boolean = false,
    val videoShareStatus: PhotoGridVideoShareStatus = PhotoGridVideoShareStatus.None,
    val shareVideoDownloadToken: String? = null,
    val shareVideoCrypto: BlobCryptoDto? = null,
    val liveMotionUrl: String? = null,
    val liveMotionDownloadToken: String? = null,
    val liveMotionCrypto: BlobCryptoDto? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val shareCrypto: BlobCryptoDto? = null,
    val personDisplayNames: List<String> = emptyList(),
    val faceTagStatus: String? = null,
    /** 贡献者的 displayName。 */
    val contributorDisplayName: String? = null,
    val contentFingerprintId: String? = null,
    /** 用户隐藏时间戳（ms）。 */
    val userHiddenAtMillis: Long? = null,
    val origin: String? = null,
    val ownerBurstGroupKey: String? = null,
    val presentationSort: Int? = null,
)
