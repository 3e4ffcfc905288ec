package com.sysatra.feature.albums

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.getGridProjectionByFingerprintIdsSafe
import com.sysatra.core.database.getGridProjectionByMediaIdsSafe
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.tracksSharedUnseen
import javax.inject.Singleton

@Singleton
class AlbumsDerivedSnapshotStore
constructor(
    private val coverStore: AlbumCoverStore,
    private val membershipStore: AlbumMembershipLocalStore,
    private val database: SysaTraDatabase,
) {
    @Volatile private var albumCoverByAlbumId: Map<String, AlbumCoverPresentation> = emptyMap()

    private suspend fun recomputeFull(albums: List<AlbumDto>, currentUserId: String) {
        recomputeLifecycle(albums, currentUserId)
        // Membership is loaded before any coverPresentation call below.
        coverStore.ensureMembershipLoaded()
        // Reads the volatile map once and replaces it in a single assignment, so readers see
        // either the old or the new map, never a partly merged one.
        val nextCovers = albumCoverByAlbumId
        val listComputed =
            albums.associate { album -> album.id to coverStore.coverPresentation(album) }
        val mergedListCovers = AlbumsDerivedCompute.mergeListCovers(nextCovers, listComputed, albums)
        albumCoverByAlbumId = mergedListCovers
        recomputeMembership(albums, currentUserId)
    }

    /**
     * Re-links private album memberships whose local ids no longer resolve to a local asset,
     * matching them to current local assets by server fingerprint.
     */
    private suspend fun rebindUnresolvedPrivateMemberships(albums: List<AlbumDto>) {
        val privateAlbums = albums.filterNot { album -> tracksSharedUnseen(album) }
        if (privateAlbums.isEmpty()) return
        val memberIdsByAlbum =
            membershipStore.visibleMemberLocalIdsByAlbumId(privateAlbums.map { it.id })
        val numericIds = memberIdsByAlbum.values.flatten().mapNotNull { it.toLongOrNull() }
        val liveMediaIds =
            if (numericIds.isEmpty()) {
                emptySet()
            } else {
                database
                    .localAssetDao()
                    .getGridProjectionByMediaIdsSafe(numericIds)
                    .mapTo(mutableSetOf()) { it.mediaId }
            }
        val unresolvedAlbumIds =
            memberIdsByAlbum
                .filterValues { localIds ->
                    localIds.any { localId -> localId.toLongOrNull() !in liveMediaIds }
                }
                .keys
        if (unresolvedAlbumIds.isEmpty()) return
        val fingerprintIds =
            unresolvedAlbumIds
                .flatMap { albumId -> membershipStore.rowsFor(albumId) }
                .map { row -> row.fingerprintId }
                .filter { fingerprintId -> fingerprintId.isNotBlank() }
                .distinct()
        if (fingerprintIds.isEmpty()) return
        val byFingerprint =
            database
                .localAssetDao()
                .getGridProjectionByFingerprintIdsSafe(fingerprintIds)
                .mapNotNull { projection ->
                    projection.serverFingerprintId
                        ?.takeIf { it.isNotBlank() }
                        ?.let { fingerprintId -> fingerprintId to projection.mediaId.toString() }
                }
                .toMap()
        if (byFingerprint.isEmpty()) return
        // Live ids plus newly matched ids, so rebinding keeps members that still resolve and
        // accepts the fingerprint matches.
        val validLocalIds = liveMediaIds.mapTo(mutableSetOf()) { it.toString() } + byFingerprint.values
        unresolvedAlbumIds.forEach { albumId ->
            membershipStore.rebindDeadLocalIds(
                albumId = albumId,
                validLocalIds = validLocalIds,
                tombstonesToRestore = byFingerprint,
            )
        }
    }

    private fun pickConcreteCover(
        computed: AlbumCoverPresentation?,
        existing: AlbumCoverPresentation?,
        fallback: AlbumCoverPresentation,
    ): AlbumCoverPresentation =
        when {
            // A concrete cover beats any non-concrete one; within each tier the order is computed,
            // existing, then fallback.
            computed != null && computed.isConcrete -> computed
            existing != null && existing.isConcrete -> existing
            fallback.isConcrete -> fallback
            computed != null -> computed
            existing != null -> existing
            else -> fallback
        }
}
