package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.AlbumPoliciesDefaults
import com.sysatra.core.model.SharedParticipationRole
import com.sysatra.core.model.canAddPhotos
import com.sysatra.core.model.hasGrantBasedSharedAccess
import com.sysatra.core.model.sharedParticipationRole

/**
 * Catalog targets for "Add to album".
 *
 * - Pending albums replace remote albums with the same id, and owned rolling albums are collapsed.
 * - The local rolling shell is merged in when absent; only albums that accept photos are kept, once per id.
 */
internal object AlbumAddToAlbumPickerCatalog {

    fun buildPickerAlbums(
        remoteAlbums: List<AlbumDto>,
        pendingAlbums: List<AlbumDto>,
        rollingAlbumId: String,
        familyId: String? = null,
        /** Album ids that local metadata marks as owned by the current user. */
        privateOwnedAlbumIdsFromLocalMeta: Set<String> = emptySet(),
    ): List<AlbumDto> {
        val pendingIds = pendingAlbums.map { it.id }.toSet()
        // A pending album replaces any remote album with the same id, and pending entries come
        // first in the merged list.
        val remoteFiltered = remoteAlbums.filter { it.id !in pendingIds }
        val merged = pendingAlbums + remoteFiltered

        val collapse = RollingAlbum.collapseOwnedRolling(merged, rollingAlbumId)
        // The local shell is keyed by the id the collapse adopted, if any, so it matches the
        // surviving rolling album rather than duplicating it.
        val shellRollingId = collapse.adoptedId ?: rollingAlbumId

        var resolved = RollingAlbum.mergeLocalShellIfAbsent(
            collapse.albums,
            shellRollingId,
            familyId,
        )

        // Enrichment runs before filtering, so canAddPhotos sees the adjusted isOwnedByMe.
        resolved = resolved.map { enrichOwnership(it, privateOwnedAlbumIdsFromLocalMeta) }
        return resolved
            .filter { it.canAddPhotos() }
            .distinctBy { it.id }
    }

    fun enrichOwnership(
        album: AlbumDto,
        privateOwnedAlbumIdsFromLocalMeta: Set<String>,
    ): AlbumDto {
        // A contributor or viewer role forces isOwnedByMe to false, even if local metadata lists
        // the id.
        when (album.sharedParticipationRole()) {
            SharedParticipationRole.CONTRIBUTOR, SharedParticipationRole.VIEWER ->
                return album.copy(isOwnedByMe = false)
            SharedParticipationRole.OWNER, null -> Unit
        }
        if (AlbumPoliciesDefaults.Visibility.isSharedWithOthers(album.visibility)) return album
        if (album.isOwnedByMe == true) return album
        // Local metadata can only set ownership to true. It never clears an existing value.
        if (album.id in privateOwnedAlbumIdsFromLocalMeta) {
            return album.copy(isOwnedByMe = true)
        }
        // Grant-based access alone leaves ownership unchanged.
        if (album.hasGrantBasedSharedAccess()) return album
        return album
    }
}
