package com.sysatra.feature.common

import com.sysatra.core.model.BlobCryptoDto

/**
 * As a data class, equality covers every constructor field, so changing any flag, even
 * isHighlighted, produces an unequal instance.
 */
data class PhotoGridCellData(
    val id: Long,
    val uri: String,
    val contentDescription: String? = null,
    /** Total copies in this item's duplicate group, when it belongs to one. */
    val duplicateCountInGroup: Int? = null,
    /** Position of this item within its duplicate group, when set. */
    val duplicateIndexInGroup: Int? = null,
    /** Burst-group count; null for regular photos. */
    val burstCountInGroup: Int? = null,
    val isVideo: Boolean = false,
    val durationMs: Long = 0L,
    /** Video upload / share overlay state; see [PhotoGridVideoShareStatus]. */
    val videoShareStatus: PhotoGridVideoShareStatus = PhotoGridVideoShareStatus.None,
    val isLivePhoto: Boolean = false,
    /** In a shared album but no corresponding cloud item. */
    val isLocalOnlyInSharedAlbum: Boolean = false,
    val showsPrintedBadge: Boolean = false,
    val showsPrintingBadge: Boolean = false,
    val showsNewBadge: Boolean = false,
    val isFavorite: Boolean = false,
    /** Transient highlight; independent of selection. */
    val isHighlighted: Boolean = false,
    /** Album grid sync overlay; null when none is shown. */
    val syncBadge: AlbumGridSyncBadge? = null,
    /** Blob crypto used when sharing the item, when already known. */
    val shareCrypto: BlobCryptoDto? = null,
    /** Stable cache key of the item used when sharing, when already known. */
    val shareStableCacheKey: String? = null,
) {
    /**
     * Recomputed from the two badge flags on each read; as a body property it is left out of
     * equals, hashCode and copy.
     */
    val printStatus: PhotoGridPrintStatus
        get() = photoGridPrintStatus(
            showsPrintingBadge = showsPrintingBadge,
            showsPrintedBadge = showsPrintedBadge,
        )
}
