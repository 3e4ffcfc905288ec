package com.sysatra.feature.albums

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.AlbumPendingCreateStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.RollingAlbumIdStore
import com.sysatra.core.model.AlbumPoliciesDefaults
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.shared.AlbumFlushFingerprintSync
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SinglePhotoAddToAlbumViewModel(
    private val repository: SysaTraRepository,
    private val fingerprintSync: AlbumFlushFingerprintSync,
    private val membershipStore: AlbumMembershipLocalStore,
    private val authTokenStore: AuthTokenStore,
    private val pendingCreateStore: AlbumPendingCreateStore,
    private val rollingAlbumIdStore: RollingAlbumIdStore,
    private val localMetaStore: AlbumLocalMetaStore,
    private val derivedSnapshotStore: AlbumsDerivedSnapshotStore,
) : ViewModel() {

    private val _uiState = MutableStateFlow(SinglePhotoAddToAlbumUiState(isLoading = true))
    private var fingerprintId: String? = null
    private var photoLocalId: String? = null
    private var hostMembership: SinglePhotoAddToAlbumHostMembership? = null
    private var membershipQueryUploadedBy: Map<String, String> = emptyMap()

    private companion object

    fun load(
        photoId: Long,
        fingerprintId: String?,
        sceneMemberIds: List<Long>,
        hostMembership: SinglePhotoAddToAlbumHostMembership?,
    ) {
        this.fingerprintId = fingerprintId
        // The local id is the decimal form of photoId, so 42 becomes "42", the same key used for
        // the fingerprint lookup.
        photoLocalId = photoId.toString()
        this.hostMembership = hostMembership
        membershipQueryUploadedBy = emptyMap()
        cancelPending(true)
        viewModelScope.launch {
            // Each load clears the message and error left by the previous one.
            _uiState.update { it.copy(isLoading = true, infoMessage = null, error = null) }
            try {
                // The fingerprint is looked up only when none was passed and the photo id is
                // positive; a blank result keeps the previous value.
                if (this@SinglePhotoAddToAlbumViewModel.fingerprintId.isNullOrBlank() && photoId > 0L) {
                    val extra = fingerprintSync.fingerprintIdsForLocalIds(
                        listOf(photoId.toString())
                    )
                    extra[photoId.toString()]?.takeIf { it.isNotBlank() }?.let {
                        this@SinglePhotoAddToAlbumViewModel.fingerprintId = it
                    }
                }
                val photoFp = this@SinglePhotoAddToAlbumViewModel.fingerprintId
                val repoAlbums = repository.listMyAlbums()
                // A failure to list shared albums is tolerated and leaves only the user's own
                // albums, while a failure in listMyAlbums above ends the load with the error
                // state.
                val sharedAlbums = runCatching { repository.listSharedAlbums() }.getOrDefault(emptyList())
                // distinctBy keeps the first occurrence, so an album returned by both lists keeps
                // its entry from the user's own list.
                val repoById = (repoAlbums + sharedAlbums).distinctBy { it.id }
                val family = authTokenStore.getFamily()
                val familyId = family?.id
                val userId = authTokenStore.getUserId().orEmpty()
                val pendingCreates = pendingCreateStore.pendingCreatesForDisplay(familyId, userId)
                val pendingAlbums = pendingCreates.map { pendingCreateStore.asAlbumDto(it) }
                val manageableVisibilities =
                    (repoById + pendingAlbums).map { it.id }.distinct()
                // Unshared albums not owned by the user that still carry a local rule for them.
                val manageableIds = manageableVisibilities.filter { candidateId ->
                    val repoAlbum = repoById.find { it.id == candidateId }
                    // Visibility comes from the server album when one exists, otherwise from the
                    // pending create; an id found in neither is excluded.
                    val visibility = repoAlbum?.visibility
                        ?: (pendingAlbums.find { it.id == candidateId } ?: return@filter false).visibility
                    !AlbumPoliciesDefaults.Visibility.isSharedWithOthers(visibility) &&
                        repoAlbum?.isOwnedByMe != true &&
                        userId.isNotBlank() &&
                        localMetaStore.ruleFor(userId, candidateId) != null
                }.toSet()
                val pickerAlbums = AlbumAddToAlbumPickerCatalog.buildPickerAlbums(
                    repoAlbums = repoById,
                    pendingAlbums = pendingAlbums,
                    cachedRollingId = rollingAlbumIdStore.cachedRollingAlbumId(),
                    familyId = familyId,
                    manageablePendingAndRepoIds = manageableIds,
                )
                    .let { seedHostAlbum(it, hostMembership) }

                var uploadedBy: Map<String, String> = emptyMap()
                val photoInAlbums = buildSet {
                    // Locally recorded memberships count only for albums the picker shows.
                    addAll(
                        photoLocalId
                            ?.let { membershipStore.unionAlbumIdsForLocalIds(listOf(it)) }
                            .orEmpty()
                            .filter { id -> pickerAlbums.any { it.id == id } },
                    )
                    // The server membership query needs a fingerprint and at least one album;
                    // without both, uploadedBy stays empty.
                    if (!photoFp.isNullOrBlank() && pickerAlbums.isNotEmpty()) {
                        val detail = repository.checkAlbumMembershipDetailed(
                            photoFp,
                            pickerAlbums.map { it.id },
                        )
                        addAll(detail.containedIn)
                        uploadedBy = detail.uploadedBy
                    }
                    // Replaces the mapping that load cleared at the start, so a reload never keeps
                    // uploaders from an earlier photo.
                    membershipQueryUploadedBy = uploadedBy
                    // The host album always counts as containing the photo, whatever the stores
                    // and server reported.
                    hostMembership?.let { add(it.albumId) }
                }

                val myUserId = authTokenStore.getUserId()
                val canRemoveByAlbum = pickerAlbums.associate { album ->
                    album.id to resolveCanRemove(album, myUserId)
                }
                // Hydration runs before the cover and group count lookups below, which read from
                // this store.
                derivedSnapshotStore.hydratePickerAlbums(pickerAlbums)
                val presentations = pickerAlbums.associate { album ->
                    album.id to derivedSnapshotStore.coverPresentation(album)
                }
                val counts = pickerAlbums.associate { album ->
                    album.id to derivedSnapshotStore.groupCount(album)
                }
                _uiState.update {
                    withDerived(
                        it.copy(
                            isLoading = false,
                            pickerAlbums = pickerAlbums,
                            canRemoveByAlbum = canRemoveByAlbum,
                            error = null,
                            coverPresentationByAlbum = presentations,
                            groupCountByAlbum = counts,
                        ),
                        photoInAlbums,
                        SinglePhotoAddState.Idle,
                    )
                }
            } catch (e: ApiException) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = AlbumsError.Res(SinglePhotoAddToAlbumCopy.loadAlbumsFailedRes()),
                    )
                }
            } catch (e: Exception) {
                // Any other failure shows the same load error as an API failure.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = AlbumsError.Res(SinglePhotoAddToAlbumCopy.loadAlbumsFailedRes()),
                    )
                }
            }
        }
    }
}
