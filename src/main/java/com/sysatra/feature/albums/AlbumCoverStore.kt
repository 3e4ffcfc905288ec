/*
 * Keeps an in-memory map from album id to cover image URIs, built from the server's album
 * memberships matched against local assets in the Room database. ensureMembershipLoaded fills the
 * map once, until invalidate clears the flag. patchAfterCreate can add entries at any time.
 * coverPresentation reads the map without locking and uses it only for albums that the server
 * fingerprint cover authority does not handle.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.GridFoldRepresentatives
import com.sysatra.core.database.LocalAssetGridProjection
import com.sysatra.core.database.getGridProjectionByFingerprintIdsSafe
import com.sysatra.core.database.getGridProjectionByMediaIdsSafe
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.AlbumMembershipRowDto
import com.sysatra.core.network.SysaTraRepository
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import javax.inject.Inject
import javax.inject.Singleton

/** Client cache mapping member album cover URIs from server album memberships + Room. */
@Singleton
class AlbumCoverStore @Inject constructor(
    private val database: SysaTraDatabase,
    private val repository: SysaTraRepository,
) {
    private val mutex = Mutex()
    private var loadedMembership = false
    @Volatile
    private var coverUrisByAlbumId: Map<String, List<String>> = emptyMap()

    suspend fun ensureMembershipLoaded() {
        mutex.withLock {
            if (loadedMembership) return
            val before = coverUrisByAlbumId
            runCatching { repository.listMyAlbumMemberships() }
                .onSuccess { memberships ->
                    val built = buildCoverMap(memberships)
                    synchronized(this@AlbumCoverStore) {
                        // Entries whose list changed since the snapshot were written by
                        // patchAfterCreate during the fetch, so they override the rebuilt map.
                        // Example: before is {A:[x]}, a patch adds B:[y], and the built map is
                        // {A:[z]}; the result is {A:[z], B:[y]}.
                        val patched = coverUrisByAlbumId.filter { (id, uris) -> before[id] != uris }
                        coverUrisByAlbumId = built + patched
                    }
                }
            loadedMembership = true
        }
    }

    fun invalidate() {
        // Only clears the flag, so the old map keeps serving reads until the next
        // ensureMembershipLoaded rebuilds it.
        loadedMembership = false
    }

    fun coverPresentation(album: AlbumDto): AlbumCoverPresentation =
        when {
            // Albums under server fingerprint authority never consult the cached URIs.
            AlbumCoverAuthority.usesServerFingerprintCoverAuthority(album) ->
                AlbumCoverAuthority.presentationForServerFingerprintAuthority(album)
            else ->
                album.cover.toPresentation(
                    coverUrisByAlbumId[album.id].orEmpty(),
                )
        }

    fun patchAfterCreate(albumId: String, uris: List<String>) {
        if (uris.isEmpty()) return
        synchronized(this) {
            // Replaces the whole map rather than mutating it, so unlocked readers of the volatile
            // field see either the old map or the new one.
            coverUrisByAlbumId = coverUrisByAlbumId.toMutableMap().apply { put(albumId, uris) }
        }
    }

    private suspend fun buildCoverMap(
        memberships: List<AlbumMembershipRowDto>,
    ): Map<String, List<String>> {
        if (memberships.isEmpty()) return emptyMap()
        val localIds = memberships.map { it.localAssetId }.distinct()
        val fingerprintIds = memberships.map { it.fingerprintId }.distinct()
        val assetDao = database.localAssetDao()
        // Local ids that are not numeric are dropped before the query.
        val assetsByLocalId =
            assetDao.getGridProjectionByMediaIdsSafe(localIds.mapNotNull { it.toLongOrNull() })
                .associateBy { it.mediaId.toString() }
        // Rows with a blank fingerprint are excluded, so the non-null assertion below holds.
        val assetsByFingerprint =
            assetDao.getGridProjectionByFingerprintIdsSafe(fingerprintIds)
                .filter { !it.serverFingerprintId.isNullOrBlank() }
                .associateBy { it.serverFingerprintId!! }

        return memberships
            .mapNotNull { membership ->
                resolveAsset(membership, assetsByLocalId, assetsByFingerprint)
                    ?.let { asset -> membership.albumId to asset }
            }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, assets) ->
                val byId = assets.associateBy { it.mediaId }
                // Each album keeps at most one URI: the first non-blank one in fold order. Albums
                // with no resolved asset get no entry.
                GridFoldRepresentatives.fold(assets.map { it.mediaId }.distinct(), byId)
                    .mapNotNull { id -> byId[id]?.uri?.takeIf { it.isNotBlank() } }
                    .distinct()
                    .take(1)
            }
    }

    private fun resolveAsset(
        membership: AlbumMembershipRowDto,
        assetsByLocalId: Map<String, LocalAssetGridProjection>,
        assetsByFingerprint: Map<String, LocalAssetGridProjection>,
    ): LocalAssetGridProjection? {
        // A match by local asset id wins over a match by fingerprint.
        assetsByLocalId[membership.localAssetId]?.let { return it }
        assetsByFingerprint[membership.fingerprintId]?.let { return it }
        return null
    }
}
