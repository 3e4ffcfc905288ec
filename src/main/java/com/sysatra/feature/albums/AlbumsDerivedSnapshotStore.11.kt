package com.sysatra.feature.albums

import com.sysatra.core.database.LocalAssetGridProjection
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.AlbumMembershipSyncState
import com.sysatra.core.model.addsViaContribute
import com.sysatra.core.model.tracksSharedUnseen
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AlbumsDerivedSnapshotStore @Inject constructor(
    private val membershipStore: AlbumMembershipLocalStore,
) {
    private suspend fun computeShareUploadProgress(
        albums: List<AlbumDto>,
        memberIdsByAlbumId: Map<String, List<String>>,
        currentUserId: String,
        assetsById: Map<Long, LocalAssetGridProjection>,
    ): Map<String, AlbumShareUploadProgress> {
        val sharedDerived = albums.filter { it.tracksSharedUnseen() }
        // With no shared albums, the membership store is never queried.
        if (sharedDerived.isEmpty()) return emptyMap()
        val videoLocalIds =
            AlbumLocalVideoPolicy.videoLocalIdsFromGridAssets(memberIdsByAlbumId.values.flatten(), assetsById)
        // Keep only member ids that resolve to a known local asset.
        val validMemberIdsByAlbumId = memberIdsByAlbumId.mapValues { (_, ids) ->
            ids.filter { id -> id.toLongOrNull()?.let { assetsById.containsKey(it) } == true }
        }
        // Albums filled through contributions take their progress from the visible membership rows.
        val contributorShared = sharedDerived.filter { it.addsViaContribute() }
        // Albums whose contributor progress is null get no entry, so the later lookup returns null
        // for them.
        val contributorProgressByAlbumId = contributorShared.mapNotNull { album ->
            val rows = membershipStore.visibleMembershipRows(album.id)
            AlbumMembershipShareUploadCompute.contributorShareUploadProgress(rows, videoLocalIds)
                ?.let { album.id to it }
        }.toMap()
        val uploadedIdsByAlbumId: Map<String, List<String>> =
            sharedDerived.filter { !it.addsViaContribute() }.associate { album ->
                val memberships = membershipStore.rowsFor(album.id)
                // A row counts as uploaded once it has a fingerprint or is still queued as a
                // pending add.
                val uploadedLocalIds = memberships
                    .filter { row ->
                        row.fingerprintId.isNotBlank() || row.parsedSyncState == AlbumMembershipSyncState.PendingAdd
                    }
                    .map { it.localAssetId }
                    .toSet()
                // Videos are left out, and an album with no member entry yields an empty list.
                album.id to (validMemberIdsByAlbumId[album.id] ?: emptyList())
                    .filter { it !in videoLocalIds && it in uploadedLocalIds }
            }
        // Computed per album here, so the lookup passed below ignores its id-list argument.
        val shareImageSyncedByAlbumId = uploadedIdsByAlbumId.mapValues { (albumId, assetIds) ->
            membershipStore.shareImageSyncedLocalIds(albumId, assetIds)
        }
        // Map plus lets the right side win, so albums outside the contribution flow count only
        // their uploaded, non-video ids, while others keep every valid member id.
        return AlbumsDerivedCompute.shareUploadProgressByAlbum(
            albums = albums,
            validMemberIdsByAlbumId = validMemberIdsByAlbumId + uploadedIdsByAlbumId,
            currentUserId = currentUserId,
            contributorProgressForAlbum = { albumId -> contributorProgressByAlbumId[albumId] },
            shareImageSyncedIdsForAlbum = { albumId, _ -> shareImageSyncedByAlbumId[albumId].orEmpty() },
            videoLocalIds = videoLocalIds,
        )
    }
}
