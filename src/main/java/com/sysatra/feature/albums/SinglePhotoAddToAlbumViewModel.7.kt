package com.sysatra.feature.albums

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.model.AlbumDto
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class SinglePhotoAddToAlbumViewModel
    @Inject
    constructor(
        savedStateHandle: SavedStateHandle,
        private val membershipStore: AlbumMembershipLocalStore,
    ) : ViewModel() {
        private var fingerprintId: String? = null

        private var hostMembership: SinglePhotoAddToAlbumHostMembership? = null

        private var photoLocalId: String? = null

        // Keyed by album id. An album with no entry passes null as queryUploadedBy.
        private var membershipQueryUploadedBy: Map<String, String> = emptyMap()

        // The photo can be removed from the album only if canRemoveMembership allows it for the
        // moderate/contribute rights and uploader resolved here.
        private suspend fun resolveCanRemove(album: AlbumDto, currentUserId: String?): Boolean {
            val host = hostMembership
            val managerCanModerate = SinglePhotoAlbumMembershipManagePolicy.canModerate(album, host?.albumId, host?.canModerate)
            val managerCanContribute =
                SinglePhotoAlbumMembershipManagePolicy.canContribute(album, host?.albumId, host?.canContribute)
            val membershipUploadedBy =
                SinglePhotoAlbumMembershipManagePolicy.resolvedAlbumPhotoUploadedBy(
                    albumId = album.id,
                    hostAlbumId = host?.albumId,
                    hostUploadedBy = host?.uploadedBy,
                    queryUploadedBy = membershipQueryUploadedBy[album.id],
                )
            // The local id is read once; the fingerprint is matched against the current field value.
            val localId = photoLocalId
            val localUploadedBy =
                when {
                    // With neither id there is nothing to match, so no membership store reads
                    // happen.
                    localId.isNullOrBlank() && fingerprintId.isNullOrBlank() -> null
                    // A non-blank local id takes precedence; the fingerprint is used only when the
                    // local id is blank. A blank uploadedBy counts as unknown (null).
                    !localId.isNullOrBlank() ->
                        membershipStore.visibleMembershipRows(album.id)
                            .firstOrNull { it.localAssetId == localId }
                            ?.uploadedBy
                            ?.takeIf { it.isNotBlank() }
                    else ->
                        membershipStore.visibleMembershipRows(album.id)
                            .firstOrNull { it.fingerprintId == fingerprintId }
                            ?.uploadedBy
                            ?.takeIf { it.isNotBlank() }
                }
            val representedInAlbum =
                when {
                    // Follows the same precedence as localUploadedBy. With no usable id the photo
                    // counts as not in the album.
                    !localId.isNullOrBlank() ->
                        membershipStore.visibleLocalIds(album.id).contains(localId)
                    fingerprintId.isNullOrBlank() -> false
                    else ->
                        membershipStore.visibleMembershipRows(album.id)
                            .any { it.fingerprintId == fingerprintId }
                }
            val uploadedByCurrentUser =
                SinglePhotoAlbumMembershipManagePolicy.isUploadedByCurrentUserForMembershipManage(
                    managerCanModerate = managerCanModerate,
                    managerCanContribute = managerCanContribute,
                    isSharedAlbum = SinglePhotoAlbumMembershipManagePolicy.isSharedAlbum(album),
                    currentUserId = currentUserId,
                    membershipUploadedBy = membershipUploadedBy,
                    localUploadedBy = localUploadedBy,
                    representedInAlbum = representedInAlbum,
                )
            return SinglePhotoAlbumMembershipManagePolicy.canRemoveMembership(
                managerCanModerate = managerCanModerate,
                managerCanContribute = managerCanContribute,
                uploadedByCurrentUser = uploadedByCurrentUser,
            )
        }

        private fun seedHostAlbum(
            albums: List<AlbumDto>,
            host: SinglePhotoAddToAlbumHostMembership?,
        ): List<AlbumDto> {
            if (host == null) return albums
            // Seeds the host album only when the loaded list lacks it and the host carries its
            // AlbumDto. Putting it first keeps it at the top and avoids a duplicate id.
            if (albums.any { it.id == host.albumId }) return albums
            val hostAlbum = host.album ?: return albums
            return listOf(hostAlbum) + albums
        }

        private fun withDerived(
            state: SinglePhotoAddToAlbumUiState,
            alreadyInAlbumIds: Set<String> = state.alreadyInAlbumIds,
            addState: SinglePhotoAddState = state.addState,
            rowErrorAlbumId: String? = state.rowErrorAlbumId,
            rowError: AlbumsError? = state.rowError,
            error: AlbumsError? = state.error,
        ): SinglePhotoAddToAlbumUiState {
            // Both lists use the same activeRowId so they stay consistent during an add.
            val activeRowId = SinglePhotoAddToAlbumPolicy.activeRowId(addState)
            // Both derived lists are recomputed from allAlbums on every update, so changing any
            // field cannot leave them stale.
            return state.copy(
                addableAlbums =
                    SinglePhotoAddToAlbumPolicy.addableAlbums(
                        allAlbums = state.allAlbums,
                        alreadyInAlbumIds = alreadyInAlbumIds,
                        activeRowId = activeRowId,
                    ),
                membershipAlbums =
                    SinglePhotoAddToAlbumPolicy.membershipAlbums(
                        allAlbums = state.allAlbums,
                        alreadyInAlbumIds = alreadyInAlbumIds,
                        activeRowId = activeRowId,
                    ),
                alreadyInAlbumIds = alreadyInAlbumIds,
                addState = addState,
                rowErrorAlbumId = rowErrorAlbumId,
                rowError = rowError,
                error = error,
            )
        }

        private companion object
    }
