/*
 * Pure functions that decide which locally pending photos show on an album detail grid next to
 * server photos. Overlay id sets are unioned. Session overlay ids are dropped once the server
 * reports them by local id or fingerprint. selectPendingExtras keeps only overlay candidates that
 * the server has not matched by identity key, local asset id or media id. Pending removals are
 * filtered out of photo lists, and new local adds are appended only when not already on the grid.
 * Nothing is shared between calls, so they can run in any order.
 */
package com.sysatra.feature.albums

import com.sysatra.core.common.SceneGroupingFeature
import com.sysatra.core.model.AlbumContentDedup

/**
 * 相册详情 pending 占位合并：会话 overlay、pendingExtras 选取、与 grid 去重（纯函数，可单测）。
 */
object AlbumDetailPendingExtrasMerger {

    data class ServerPhotoRef(
        val fingerprintId: String,
        val localAssetId: String? = null,
        val contentFingerprintId: String? = null,
        val mediaId: Long? = null,
    )

    data class LocalCandidate(
        val localAssetId: String,
        val fingerprintId: String,
        val contentFingerprintId: String? = null,
        val burstGroupId: String? = null,
        val burstRepresentative: Boolean = true,
        val burstGroupSize: Int = 1,
    )

    /**
     * Set union, so an id that is pending in several sources appears once.
     */
    fun gridOverlayLocalIds(
        pendingAddLocalIds: Set<String>,
        sessionGridOverlayLocalIds: Set<String>,
        shareImagePendingLocalIds: Set<String> = emptySet(),
    ): Set<String> = pendingAddLocalIds + sessionGridOverlayLocalIds + shareImagePendingLocalIds

    /**
     * Keeps an overlay id until the server has it, either by local id or through its fingerprint
     * in fingerprintByLocalId; an id with no mapped fingerprint stays unless its local id matches.
     */
    fun reconcileSessionGridOverlay(
        sessionOverlayLocalIds: Set<String>,
        serverLocalIds: Set<String>,
        serverFingerprints: Set<String>,
        fingerprintByLocalId: Map<String, String>,
    ): Set<String> =
        sessionOverlayLocalIds.filterNotTo(mutableSetOf()) { localId ->
            if (localId in serverLocalIds) return@filterNotTo true
            val fpFromEntry = fingerprintByLocalId[localId]
            if (fpFromEntry != null && fpFromEntry in serverFingerprints) return@filterNotTo true
            false
        }

    /**
     * True only while a server sync is needed and local adds are still pending.
     */
    fun shouldDeferNetworkReloadForPendingLocalAdds(
        needsServerSync: Boolean,
        pendingAddLocalIds: Set<String>,
    ): Boolean = needsServerSync && pendingAddLocalIds.isNotEmpty()

    fun prunePendingRemoves(
        photos: List<AlbumDetailPhotoItem>,
        pendingRemoveLocalIds: Set<String>,
        pendingRemoveFingerprintIds: Set<String>,
    ): List<AlbumDetailPhotoItem> {
        // With nothing to remove, or no photos, the same list instance is returned.
        if (photos.isEmpty() || (pendingRemoveLocalIds.isEmpty() && pendingRemoveFingerprintIds.isEmpty())) {
            return photos
        }
        return photos.filterNot { item ->
            val local = item.localAssetId?.takeIf { it.isNotBlank() }
            if (local != null && local in pendingRemoveLocalIds) return@filterNot true
            // mediaId is compared as its decimal string against the local-id set, so mediaId 42 is
            // removed when "42" is pending.
            if (item.mediaId?.toString()?.let { it in pendingRemoveLocalIds } == true) return@filterNot true
            // Blank fingerprints are skipped so an empty id never matches a pending entry.
            if (item.fingerprintId.isNotBlank() && item.fingerprintId in pendingRemoveFingerprintIds) {
                return@filterNot true
            }
            val content = item.contentFingerprintId?.takeIf { it.isNotBlank() }
            if (content != null && content in pendingRemoveFingerprintIds) return@filterNot true
            false
        }
    }

    fun selectPendingExtras(
        overlayLocalIds: Set<String>,
        localCandidates: List<LocalCandidate>,
        serverPhotos: List<ServerPhotoRef>,
    ): List<LocalCandidate> {
        if (overlayLocalIds.isEmpty() || localCandidates.isEmpty()) return emptyList()
        val serverKeys = HashSet<String>()
        val serverLocalAssetIds = HashSet<String>()
        serverPhotos.forEach { photo ->
            serverKeys += AlbumContentDedup.identityKeys(photo.fingerprintId, photo.contentFingerprintId)
            photo.localAssetId?.takeIf { it.isNotBlank() }?.let { serverLocalAssetIds += it }
            photo.mediaId?.let { serverLocalAssetIds += it.toString() }
        }
        val contentByLocalId = localCandidates.associate { it.localAssetId to it.fingerprintId }
        return localCandidates.filter { candidate ->
            if (candidate.localAssetId !in overlayLocalIds) return@filter false
            val identityKeys = AlbumContentDedup.identityKeys(
                candidate.fingerprintId,
                candidate.contentFingerprintId,
            )
            // The `&&` form is an early exit: when the left side is true, the lambda returns
            // false.
            identityKeys.any { it in serverKeys } && return@filter false
            candidate.localAssetId in serverLocalAssetIds && return@filter false
            // associate keeps the last entry per key, so this is the fingerprintId of the last
            // candidate with the same localAssetId, checked against the server keys.
            val contentFp = contentByLocalId[candidate.localAssetId]?.takeIf { it.isNotBlank() }
            if (contentFp != null && contentFp in serverKeys) return@filter false
            if (shouldExcludeBurstNonRepresentative(candidate)) return@filter false
            true
        }
    }

    fun displayedPhotoCount(
        albumPhotoCount: Int?,
        mergedPhotoCount: Int,
        showNewPhotosOnly: Boolean,
        filteredVisibleCount: Int,
    ): Int = when {
        // Example: (5, 0, false, 3) gives 5, and a null or negative album count with no merged
        // photos gives 0.
        showNewPhotosOnly -> filteredVisibleCount
        mergedPhotoCount > 0 -> mergedPhotoCount
        else -> (albumPhotoCount ?: 0).coerceAtLeast(0)
    }

    /**
     * 本地占位：避免与已在 grid 上的照片重复。
     */
    fun mergeLocalAddsOntoExistingGrid(
        existing: List<AlbumDetailPhotoItem>,
        incoming: List<AlbumDetailPhotoItem>,
    ): List<AlbumDetailPhotoItem> {
        // Fast paths return one input list unchanged.
        if (existing.isEmpty()) return incoming
        if (incoming.isEmpty()) return existing
        val existingLocalIds = HashSet<String>()
        val existingIdentityKeys = HashSet<String>()
        // Collects every local id, media id string and identity key already on the grid, so each
        // incoming item is checked with set lookups.
        existing.forEach { item ->
            item.localAssetId?.takeIf { it.isNotBlank() }?.let { existingLocalIds += it }
            item.mediaId?.let { existingLocalIds += it.toString() }
            existingIdentityKeys += AlbumContentDedup.identityKeys(
                item.fingerprintId,
                item.contentFingerprintId,
            )
        }
        val novel = incoming.filter { item ->
            if (item.localAssetId?.let { it in existingLocalIds } == true) return@filter false
            if (item.mediaId?.toString()?.let { it in existingLocalIds } == true) return@filter false
            val itemKeys = AlbumContentDedup.identityKeys(item.fingerprintId, item.contentFingerprintId)
            if (itemKeys.any { it in existingIdentityKeys }) return@filter false
            true
        }
        // Existing order is kept, and novel items follow in their incoming order.
        return existing + novel
    }

    /**
     * Hides a candidate only when scene grouping is on, its burst group id is not blank, the group
     * has at least two members and it is not the representative; a group of size 1 always shows.
     */
    private fun shouldExcludeBurstNonRepresentative(candidate: LocalCandidate): Boolean {
        if (!SceneGroupingFeature.isEnabled()) return false
        if (candidate.burstGroupId.isNullOrBlank()) return false
        if (candidate.burstGroupSize < 2) return false
        return !candidate.burstRepresentative
    }
}
