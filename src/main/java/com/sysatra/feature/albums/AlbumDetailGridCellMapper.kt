/*
 * Builds album detail grid cells from photo items, either from a whole list or by patching an
 * existing cell list with an AlbumDetailGridDelta. toCell is the single conversion step and
 * returns null for a photo with nothing to display. applyDelta turns removed fingerprints back
 * into cell ids by looking them up in the previous photo list, then overwrites or appends the
 * updated and inserted cells. A delta flagged for full replace takes the list-based rebuild path
 * instead. cellsFollowingDisplayOrder then chooses between the patched list and a separately built
 * display order.
 */
package com.sysatra.feature.albums

import com.sysatra.core.common.SceneGroupingFeature
import com.sysatra.feature.common.PhotoGridCellData
import com.sysatra.feature.common.ShareRemoteImageLoader

/**
 * 相册详情网格 [PhotoGridCellData] 映射、增量 patch 与展示顺序对齐。
 */
object AlbumDetailGridCellMapper {
    /**
     * Uses mediaId when present, otherwise the fingerprint's string hash widened to Long, so
     * different fingerprints can share an id; removedCellIds falls back to the same hash so
     * removals still match.
     */
    fun cellId(photo: AlbumDetailPhotoItem): Long = photo.mediaId ?: photo.fingerprintId.hashCode().toLong()

    fun toCell(
        photo: AlbumDetailPhotoItem,
        syncBadges: AlbumDetailSyncBadgeDerive.DerivedSets = AlbumDetailSyncBadgeDerive.DerivedSets(emptySet(), emptySet()),
        usesServerPresentationMetadata: Boolean = false,
    ): PhotoGridCellData? {
        // A blank local uri falls through to the remote thumbnail; with neither, the photo yields
        // no cell and callers skip it.
        val displayUri = photo.uri?.takeIf { it.isNotBlank() } ?: photo.remoteThumbUrl ?: return null
        // A group count is shown only for two or more members (null or 1 gives no badge), and is
        // suppressed entirely when server presentation metadata is used while scene grouping is
        // off.
        val presentationCount = if (
            (usesServerPresentationMetadata && !SceneGroupingFeature.isEnabled()) ||
            photo.presentationMemberCount == null ||
            (photo.presentationMemberCount ?: 0) < 2
        ) {
            null
        } else {
            photo.presentationMemberCount
        }
        // Remote-only means no usable local uri but a remote thumbnail; only such cells carry
        // share crypto, and they get a stable cache key only when that crypto is present.
        val isRemoteOnly = photo.uri.isNullOrBlank() && !photo.remoteThumbUrl.isNullOrBlank()
        return PhotoGridCellData(
            id = cellId(photo),
            uri = displayUri,
            burstCountInGroup = presentationCount,
            isVideo = photo.isVideo,
            durationMs = photo.durationMs,
            videoShareStatus = photo.videoShareStatus,
            isLivePhoto = photo.isLivePhoto && !photo.isVideo,
            isLocalOnlyInSharedAlbum = photo.isLocalOnlyInSharedAlbum,
            showsNewBadge = photo.isUnseenNew,
            syncBadge = AlbumDetailSyncBadgeDerive.badgeForLocalId(photo.localAssetId, syncBadges),
            shareCrypto = if (isRemoteOnly) photo.shareCrypto else null,
            shareStableCacheKey = if (isRemoteOnly && photo.shareCrypto != null) {
                ShareRemoteImageLoader.thumbCacheKey(photo.localAssetId, photo.fingerprintId)
            } else {
                null
            },
        )
    }

    fun fromPhotos(
        photos: List<AlbumDetailPhotoItem>,
        syncBadges: AlbumDetailSyncBadgeDerive.DerivedSets = AlbumDetailSyncBadgeDerive.DerivedSets(emptySet(), emptySet()),
        usesServerPresentationMetadata: Boolean = false,
    ): List<PhotoGridCellData> {
        // Keeps the first cell for each id; later photos that map to the same id, such as a shared
        // mediaId or a colliding hash, are dropped.
        val seen = HashSet<Long>(photos.size)
        val out = ArrayList<PhotoGridCellData>(photos.size)
        for (photo in photos) {
            val cell = toCell(photo, syncBadges, usesServerPresentationMetadata) ?: continue
            if (seen.add(cell.id)) out.add(cell)
        }
        return out
    }

    fun applyDelta(
        current: List<PhotoGridCellData>,
        delta: AlbumDetailGridDelta,
        previousPhotos: List<AlbumDetailPhotoItem> = emptyList(),
        syncBadges: AlbumDetailSyncBadgeDerive.DerivedSets = AlbumDetailSyncBadgeDerive.DerivedSets(emptySet(), emptySet()),
        usesServerPresentationMetadata: Boolean = false,
    ): List<PhotoGridCellData> {
        if (delta.isEmpty) return current
        // With no current cells, the grid is built from inserted photos alone; updated and removed
        // entries have nothing to act on.
        if (current.isEmpty()) {
            return fromPhotos(delta.inserted, syncBadges, usesServerPresentationMetadata)
        }
        if (delta.requiresFullReplace) {
            return rebuildFromDelta(current, delta, previousPhotos, syncBadges, usesServerPresentationMetadata)
        }
        // Insertion order keeps existing cells in place: a replaced id keeps its slot, and a new
        // id goes to the end.
        val map = LinkedHashMap<Long, PhotoGridCellData>(current.size)
        for (cell in current) {
            map[cell.id] = cell
        }
        // Removal ids come from previousPhotos, so callers must pass the photos the current cells
        // were built from; a fingerprint missing there falls back to its hash.
        for (id in removedCellIds(delta.removedFingerprintIds, previousPhotos)) {
            map.remove(id)
        }
        // Updated cells are written before inserted ones, so an id present in both ends up as the
        // inserted cell.
        for (photo in delta.updated + delta.inserted) {
            val cell = toCell(photo, syncBadges, usesServerPresentationMetadata) ?: continue
            map[cell.id] = cell
        }
        return map.values.toList()
    }

    /**
     * Returns patched only when it has exactly the same ids in the same positions; for example,
     * patched [1,2,3] against display [1,3,2] yields displayOrder.
     */
    fun cellsFollowingDisplayOrder(
        patched: List<PhotoGridCellData>,
        displayOrder: List<PhotoGridCellData>,
    ): List<PhotoGridCellData> =
        if (patched.size != displayOrder.size) {
            displayOrder
        } else if (patched.indices.all { patched[it].id == displayOrder[it].id }) {
            patched
        } else {
            displayOrder
        }

    private fun removedCellIds(
        removedFingerprintIds: Set<String>,
        previousPhotos: List<AlbumDetailPhotoItem>,
    ): Set<Long> {
        if (removedFingerprintIds.isEmpty()) return emptySet()
        val previousByFingerprint = previousPhotos.associateBy { it.fingerprintId }
        // The default arguments are enough here because only the id is read, and the id does not
        // depend on badges or presentation settings.
        return removedFingerprintIds.map { fingerprintId ->
            previousByFingerprint[fingerprintId]?.let { photo ->
                toCell(photo)?.id
            } ?: fingerprintId.hashCode().toLong()
        }.toSet()
    }

    /**
     * Filters removals in one pass, then uses an id-to-index map to replace cells in place or
     * append them, keeping the same order rules as the map path.
     */
    private fun rebuildFromDelta(
        current: List<PhotoGridCellData>,
        delta: AlbumDetailGridDelta,
        previousPhotos: List<AlbumDetailPhotoItem>,
        syncBadges: AlbumDetailSyncBadgeDerive.DerivedSets,
        usesServerPresentationMetadata: Boolean,
    ): List<PhotoGridCellData> {
        val removedIds = removedCellIds(delta.removedFingerprintIds, previousPhotos)
        val working = current.filter { it.id !in removedIds }.toMutableList()
        val indexById = working.withIndex().associate { (idx, cell) -> cell.id to idx }.toMutableMap()
        for (photo in delta.updated + delta.inserted) {
            val cell = toCell(photo, syncBadges, usesServerPresentationMetadata) ?: continue
            val idx = indexById[cell.id]
            if (idx != null) {
                working[idx] = cell
            } else {
                // Recording the appended index makes a later photo with the same id replace that
                // cell instead of adding a second one.
                indexById[cell.id] = working.size
                working.add(cell)
            }
        }
        return working
    }
}
