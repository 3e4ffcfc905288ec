/*
 * Drives a sheet for adding one photo to an album or removing it from one, and publishes
 * everything through a single state flow. load gathers owned, shared and pending albums, works out
 * which of them already hold the photo, and decides which memberships the user may remove.
 * startPending opens an undo window whose coroutine ends in commitAdd, while removeMembership and
 * createAlbumAndAdd run coroutines of their own. The photo's local id and fingerprint id live in
 * fields set by load and may be filled in later, so every other action works on the photo from the
 * latest load. Each change to membership or add state goes through withDerived, which rebuilds the
 * addable and membership album lists from allAlbums.
 */
package com.sysatra.feature.albums

import androidx.lifecycle.ViewModel
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.AlbumPendingCreateStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.RollingAlbumIdStore
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.shared.AlbumFlushFingerprintSync
import com.sysatra.feature.shared.AlbumMembershipFingerprintRegistrar
import com.sysatra.feature.shared.AlbumSyncService
import com.sysatra.feature.shared.SharedAlbumLocalWipe
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import androidx.lifecycle.viewModelScope
import com.sysatra.core.model.AlbumPoliciesDefaults
import com.sysatra.core.network.ApiException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import com.sysatra.core.model.AlbumDto
import kotlinx.coroutines.delay
import android.util.Log
import com.sysatra.feature.shared.AlbumNewAlbumCreationPolicy
import com.sysatra.core.model.addsViaContribute
import com.sysatra.core.model.AlbumDetailAccessPolicy
import com.sysatra.core.model.SharingAccessError
import com.sysatra.core.model.effectiveCanContribute
import com.sysatra.core.model.hasGrantBasedSharedAccess
import com.sysatra.feature.shared.EnqueueLocalAddResult
import androidx.lifecycle.SavedStateHandle
import dagger.hilt.android.lifecycle.HiltViewModel

/**
 * Per-photo context lives in mutable fields rather than in the state flow, so each new load call
 * replaces the photo being handled.
 */
@HiltViewModel
class SinglePhotoAddToAlbumViewModel @Inject internal constructor(
    private val repository: SysaTraRepository,
    private val recommendationStateStore: PhotoRecommendationStateStore,
    private val albumSyncService: AlbumSyncService,
    private val fingerprintSync: AlbumFlushFingerprintSync,
    private val fingerprintRegistrar: AlbumMembershipFingerprintRegistrar,
    private val networkMonitor: NetworkMonitor,
    private val localWipe: SharedAlbumLocalWipe,
    private val membershipStore: AlbumMembershipLocalStore,
    private val authTokenStore: AuthTokenStore,
    private val pendingCreateStore: AlbumPendingCreateStore,
    private val rollingAlbumIdStore: RollingAlbumIdStore,
    private val localMetaStore: AlbumLocalMetaStore,
    private val derivedSnapshotStore: AlbumsDerivedSnapshotStore,
) : ViewModel() {
    /**
     * Local id as a string, taken from the numeric photo id passed to load; commitAdd,
     * commitRemove and resolveCanRemove match local membership rows against it.
     */
    private var photoLocalId: String? = null
    /**
     * Server fingerprint id; null or blank means none is known yet. load may fill it from the
     * fingerprint sync and createAlbumAndAdd may replace it with the resolved seed id, and later
     * adds and removes read the updated value.
     */
    private var fingerprintId: String? = null
    /**
     * Host album context from load, used to seed the picker with the host album and to feed host
     * permissions into resolveCanRemove.
     */
    private var hostMembership: SinglePhotoAddToAlbumHostMembership? = null
    /**
     * The undo-window coroutine; because commitAdd runs inside it, cancelling it also stops an add
     * that is already committing.
     */
    private var pendingJob: Job? = null

    private val _uiState: MutableStateFlow<SinglePhotoAddToAlbumUiState> =
        MutableStateFlow(SinglePhotoAddToAlbumUiState())

    /**
     * Read-only view for the UI; all writes go through _uiState.update.
     */
    val uiState: StateFlow<SinglePhotoAddToAlbumUiState> = _uiState.asStateFlow()

    /**
     * Uploader per album id from the server membership check in load; it is reset at the start of
     * each load and must be set before resolveCanRemove reads it there.
     */
    private var membershipQueryUploadedBy: Map<String, String> = emptyMap()

    private companion object {
        const val TAG = "SinglePhotoAddAlbum"
    }

    /**
     * The field assignments happen synchronously before the coroutine starts, so actions called
     * right after load already see the new photo ids.
     */
    fun load(
        photoId: Long,
        fingerprintId: String?,
        sceneMemberIds: List<Long>,
        hostMembership: SinglePhotoAddToAlbumHostMembership?,
    ) {
        this.fingerprintId = fingerprintId
        photoLocalId = photoId.toString()
        this.hostMembership = hostMembership
        membershipQueryUploadedBy = emptyMap()
        // Cancels any undo window left over from a previous photo and resets addState to Idle
        // before the new data arrives.
        cancelPending(true)
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                // A fingerprint is looked up only when none was passed in and the photo id is
                // positive; a null or blank lookup result leaves the field as it was.
                if (this@SinglePhotoAddToAlbumViewModel.fingerprintId.isNullOrBlank() && photoId > 0L) {
                    val extra = fingerprintSync.fingerprintIdsForLocalIds(
                        listOf(photoId.toString())
                    )
                    extra[photoId.toString()]?.takeIf { it.isNotBlank() }?.let {
                        this@SinglePhotoAddToAlbumViewModel.fingerprintId = it
                    }
                }
                // Read back from the field so that a fingerprint found just above is used for the
                // server membership check.
                val photoFp = this@SinglePhotoAddToAlbumViewModel.fingerprintId
                val repoAlbums = repository.listMyAlbums()
                // A failure to list shared albums falls back to an empty list, while a failure to
                // list owned albums reaches the catch blocks below and shows the load error.
                val sharedAlbums = runCatching { repository.listSharedAlbums() }.getOrDefault(emptyList())
                // distinctBy keeps the first occurrence, so when an album appears in both lists
                // the owned copy wins.
                val repoById = (repoAlbums + sharedAlbums).distinctBy { it.id }
                val family = authTokenStore.getFamily()
                val familyId = family?.id
                // Blank when no user id is stored, which makes the userId.isNotBlank() check below
                // exclude every candidate.
                val userId = authTokenStore.getUserId().orEmpty()
                val pendingCreates = pendingCreateStore.pendingCreatesForDisplay(familyId, userId)
                val pendingAlbums = pendingCreates.map { pendingCreateStore.asAlbumDto(it) }
                // Ids of remote and pending albums together, each listed once; they serve only as
                // candidates for the filter below.
                val manageableVisibilities =
                    (repoById + pendingAlbums).map { it.id }.distinct()
                // Unshared albums not owned by the user that still carry a local rule for them.
                val manageableIds = manageableVisibilities.filter { candidateId ->
                    val repoAlbum = repoById.find { it.id == candidateId }
                    // Visibility comes from the remote album when there is one, otherwise from the
                    // pending album; an id found in neither list is dropped.
                    val visibility = repoAlbum?.visibility
                        ?: (pendingAlbums.find { it.id == candidateId } ?: return@filter false).visibility
                    !AlbumPoliciesDefaults.Visibility.isSharedWithOthers(visibility) &&
                        repoAlbum?.isOwnedByMe != true &&
                        userId.isNotBlank() &&
                        localMetaStore.ruleFor(userId, candidateId) != null
                }.toSet()
                // seedHostAlbum then prepends the host album when the catalog result lacks it, so
                // allAlbums includes the host album whenever load was given a host that carries
                // one.
                val pickerAlbums = AlbumAddToAlbumPickerCatalog.buildPickerAlbums(
                    remoteAlbums = repoById,
                    pendingAlbums = pendingAlbums,
                    rollingAlbumId = rollingAlbumIdStore.cachedRollingAlbumId(),
                    familyId = familyId,
                    privateOwnedAlbumIdsFromLocalMeta = manageableIds,
                )
                    .let { seedHostAlbum(it, hostMembership) }

                var uploadedBy: Map<String, String> = emptyMap()
                // Membership is the union of three sources: local membership rows limited to
                // albums in the picker, the server check for the fingerprint across all picker
                // album ids, and the host album. Example: local rows say album A, the server says
                // A and B, and the host is C, so the set is A, B, C.
                val photoInAlbums = buildSet {
                    addAll(
                        photoLocalId
                            ?.let { membershipStore.unionAlbumIdsForLocalIds(listOf(it)) }
                            .orEmpty()
                            .filter { id -> pickerAlbums.any { it.id == id } },
                    )
                    // The server check is skipped when there is no fingerprint or no picker album,
                    // which leaves uploadedBy empty.
                    if (!photoFp.isNullOrBlank() && pickerAlbums.isNotEmpty()) {
                        val detail = repository.checkAlbumMembershipDetailed(
                            photoFp,
                            pickerAlbums.map { it.id },
                        )
                        addAll(detail.containedIn)
                        uploadedBy = detail.uploadedBy
                    }
                    // Stored on the field rather than passed along, because resolveCanRemove reads
                    // it from there.
                    membershipQueryUploadedBy = uploadedBy
                    hostMembership?.let { add(it.albumId) }
                }

                // Unlike userId above, this stays nullable and is handed to resolveCanRemove as
                // is.
                val myUserId = authTokenStore.getUserId()
                // Runs after membershipQueryUploadedBy and hostMembership are set, since
                // resolveCanRemove reads both.
                val canRemoveByAlbum = pickerAlbums.associate { album ->
                    album.id to resolveCanRemove(album, myUserId)
                }
                // Called before the per-album cover and count lookups on the same store.
                derivedSnapshotStore.hydratePickerAlbums(pickerAlbums)
                val presentations = pickerAlbums.associate { album ->
                    album.id to derivedSnapshotStore.coverPresentation(album)
                }
                val counts = pickerAlbums.associate { album ->
                    album.id to derivedSnapshotStore.groupCount(album)
                }
                // The explicit withDerived receives the copy that carries the new allAlbums, so
                // the addable and membership lists are built from the fresh albums and
                // photoInAlbums, with addState back to Idle.
                _uiState.update {
                    withDerived(
                        it.copy(
                            isLoading = false,
                            allAlbums = pickerAlbums,
                            canRemoveByAlbumId = canRemoveByAlbum,
                            error = null,
                            coversByAlbumId = presentations,
                            photoCountsByAlbumId = counts,
                        ),
                        photoInAlbums,
                        SinglePhotoAddState.Idle,
                    )
                }
            } catch (e: ApiException) {
                // Both catch blocks show the same load error and keep whatever albums were already
                // in state.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = AlbumsError.Res(SinglePhotoAddToAlbumCopy.loadAlbumsFailedRes()),
                    )
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = AlbumsError.Res(SinglePhotoAddToAlbumCopy.loadAlbumsFailedRes()),
                    )
                }
            }
        }
    }

    /** Shows an undo window for adding the photo to [albumId] and commits the add once it runs out. */
    fun startPending(albumId: String) {
        val state = _uiState.value
        // Returns without change when the policy rejects the current addState, while a remove is
        // in flight, or when the album is not among the addable albums.
        if (!SinglePhotoAddToAlbumPolicy.canStartPending(state.addState)) return
        if (state.removingAlbumId != null) return
        val album = state.addableAlbums.find { it.id == albumId } ?: return
        val fingerprint = fingerprintId
        val localId = photoLocalId
        // The photo has to be identifiable by at least one of the two ids.
        if (fingerprint.isNullOrBlank() && localId.isNullOrBlank()) {
            _uiState.update {
                it.copy(error = AlbumsError.Res(SinglePhotoAddToAlbumCopy.indexRequiredRes()))
            }
            return
        }
        // The previous undo coroutine is cancelled before the new one replaces it, so only one
        // timer can reach commitAdd.
        pendingJob?.cancel()
        // PendingUndo records the album id and title; the derived lists are rebuilt because the
        // active row comes from addState.
        _uiState.update {
            it.withDerived(
                addState = SinglePhotoAddState.PendingUndo(album.id, album.title),
                error = null,
            )
        }
        pendingJob = viewModelScope.launch {
            delay(SinglePhotoAddToAlbumPolicy.UNDO_WINDOW_MS)
            val addState = _uiState.value.addState
            // Commit only if the pending add was neither undone nor replaced meanwhile.
            if (addState is SinglePhotoAddState.PendingUndo && addState.albumId == album.id) {
                // commitAdd runs inside this job, so calling undoPending or cancelPending during
                // the commit cancels it as well.
                commitAdd(album.id)
            }
        }
    }

    /**
     * Cancels the undo timer and returns to Idle; alreadyInAlbumIds is left unchanged.
     */
    fun undoPending() {
        pendingJob?.cancel()
        pendingJob = null
        _uiState.update { it.withDerived(addState = SinglePhotoAddState.Idle) }
    }

    /**
     * Closing the sheet cancels the pending add and resets addState, so an undo window that has
     * not run out never commits.
     */
    fun onSheetDismissed() {
        cancelPending(resetState = true)
    }

    /**
     * Drops albumId from the membership set and resets addState to Idle; the new set is computed
     * from the current value before the update.
     */
    fun markMembershipRemoved(albumId: String) {
        val alreadyIn = _uiState.value.alreadyInAlbumIds - albumId
        _uiState.update {
            it.withDerived(
                alreadyInAlbumIds = alreadyIn,
                addState = SinglePhotoAddState.Idle,
            )
        }
    }

    /** Removes the photo from [albumId]; the membership is dropped locally after the server call succeeds. */
    fun removeMembership(albumId: String) {
        val state = _uiState.value
        // Only one remove runs at a time, only for albums that canRemoveByAlbumId marks true (a
        // missing entry counts as false), and only for albums present in allAlbums.
        if (state.removingAlbumId != null) return
        if (state.canRemoveByAlbumId[albumId] != true) return
        val album = state.allAlbums.find { it.id == albumId } ?: return
        // When addState does not allow a new pending add, an add is pending or committing, and
        // undoPending cancels its job before the remove begins.
        if (!SinglePhotoAddToAlbumPolicy.canStartPending(state.addState)) {
            undoPending() // cancel the pending add before removing
        }
        viewModelScope.launch {
            // removingAlbumId marks the row as busy and blocks other removes and new pending adds
            // until the finally block clears it.
            _uiState.update {
                it.copy(removingAlbumId = albumId, error = null)
            }
            try {
                commitRemove(album)
                markMembershipRemoved(albumId)
            } catch (e: ApiException) {
                // A sharing-access failure purges the album locally and shows its own message; any
                // other API failure shows the remove row error.
                val challenged = handleSharingAccessFailure(albumId, e)
                if (!challenged) finishRemoveFailure(albumId)
            } catch (e: Exception) {
                finishRemoveFailure(albumId)
            } finally {
                // Runs on success and on failure alike, so the row never stays marked as removing.
                _uiState.update { it.copy(removingAlbumId = null) }
            }
        }
    }

    /**
     * Creates a private album with the trimmed title and puts the photo in it; for example, "
     * Trip  " becomes "Trip", and a title made only of spaces does nothing. This coroutine is not
     * kept in pendingJob, so undo and dismiss do not stop it.
     */
    fun createAlbumAndAdd(title: String) {
        val trimmed = title.trim()
        if (trimmed.isEmpty()) return
        if (!SinglePhotoAddToAlbumPolicy.canStartPending(_uiState.value.addState)) return
        viewModelScope.launch {
            _uiState.update { it.copy(error = null) }
            try {
                val representativeLocalId = photoLocalId
                // True only when a non-blank local id is in the set of video ids the sync returns
                // for it. A null or blank id counts as not a video.
                val representativeIsVideo =
                    !representativeLocalId.isNullOrBlank() &&
                        fingerprintSync.videoLocalIds(listOf(representativeLocalId)).contains(representativeLocalId)
                val shouldRegisterBeforeSeed = fingerprintRegistrar.shouldRegisterBeforeCreateAlbumSeed()
                val serverSeedFingerprintId = AlbumNewAlbumCreationPolicy.serverSeedForRepresentative(
                    isVideo = representativeIsVideo,
                    localFingerprintId = fingerprintId,
                    metadataRegistrationEnabled = shouldRegisterBeforeSeed,
                )
                // When the policy blocks the create, the error asks for sync and no album is
                // created.
                val blockMissingFingerprintCreate =
                    AlbumNewAlbumCreationPolicy.shouldBlockRepresentativeForMissingPhotoFingerprint(
                        isOnline = networkMonitor.currentIsOnline(),
                        isVideo = representativeIsVideo,
                        serverSeedFingerprintId = serverSeedFingerprintId,
                        metadataRegistrationEnabled = shouldRegisterBeforeSeed,
                    )
                if (blockMissingFingerprintCreate) {
                    _uiState.update {
                        it.copy(
                            error = AlbumsError.Res(SinglePhotoAddToAlbumCopy.createRequiresSyncRes()),
                        )
                    }
                    return@launch
                }
                // The registrar may return an id other than the proposed seed; a non-blank result
                // that differs from the field becomes the photo's fingerprint for later adds and
                // removes.
                val resolvedSeedFingerprintId = fingerprintRegistrar.resolveCreateAlbumSeedFingerprintId(
                    proposedFingerprintId = serverSeedFingerprintId,
                    photoLocalId = representativeLocalId,
                )
                if (!resolvedSeedFingerprintId.isNullOrBlank() && resolvedSeedFingerprintId != fingerprintId) {
                    fingerprintId = resolvedSeedFingerprintId
                }
                // Person tags are looked up only when both the seed fingerprint and the local id
                // are non-blank; otherwise null is sent.
                val personTags = if (!resolvedSeedFingerprintId.isNullOrBlank() && !representativeLocalId.isNullOrBlank()) {
                    albumSyncService.personTagsForNewAlbum(
                        localIds = listOf(representativeLocalId),
                        fingerprintIds = listOf(resolvedSeedFingerprintId),
                    )
                } else {
                    null
                }
                // The seed fingerprint goes into the create request itself, so no separate add
                // call follows for it.
                val album = repository.createMyAlbum(
                    title = trimmed,
                    visibility = "private",
                    initialFingerprintId = resolvedSeedFingerprintId,
                    personTags = personTags,
                )
                // With a local id, a missing seed sends the photo through the local add queue,
                // while a seed means the add is only recorded locally as synced; markInAlbum runs
                // in both cases.
                if (!representativeLocalId.isNullOrBlank()) {
                    val fingerprint = resolvedSeedFingerprintId
                    if (fingerprint.isNullOrBlank()) {
                        albumSyncService.enqueueLocalAddWithResult(
                            albumId = album.id,
                            localAssetIds = listOf(representativeLocalId),
                            existingFingerprintIds = emptySet(),
                            rememberUnindexedForContinuation = true,
                        )
                    } else {
                        recordOnlineAddLocally(album.id, representativeLocalId, fingerprint)
                    }
                    recommendationStateStore.markInAlbum(representativeLocalId, album.id)
                }
                // The new album is put first and replaces any entry with the same id; the photo
                // counts as a member, and that membership is marked removable.
                val merged = listOf(album) + _uiState.value.allAlbums.filterNot { a -> a.id == album.id }
                val alreadyInAlbumIds = _uiState.value.alreadyInAlbumIds + album.id
                val canRemoveByAlbumId = _uiState.value.canRemoveByAlbumId + (album.id to true)
                // copy sets allAlbums first, so withDerived builds the lists from the merged
                // albums before the state shows JustSucceeded for the new album.
                _uiState.update {
                    it.copy(
                        allAlbums = merged,
                        canRemoveByAlbumId = canRemoveByAlbumId,
                    ).withDerived(alreadyInAlbumIds, SinglePhotoAddState.JustSucceeded(album.id))
                }
                // JustSucceeded is shown for 400 ms before the state returns to Idle.
                delay(400)
                _uiState.update { it.withDerived(addState = SinglePhotoAddState.Idle) }
            } catch (e: ApiException) {
                // Both catch blocks log the failure and show the same create error.
                Log.w("SinglePhotoAddAlbum", "createAlbumAndAdd failed", e)
                _uiState.update {
                    it.copy(
                        error = AlbumsError.Res(SinglePhotoAddToAlbumCopy.createFailedRes()),
                    )
                }
            } catch (e: Exception) {
                Log.w("SinglePhotoAddAlbum", "createAlbumAndAdd failed", e)
                _uiState.update {
                    it.copy(
                        error = AlbumsError.Res(SinglePhotoAddToAlbumCopy.createFailedRes()),
                    )
                }
            }
        }
    }

    /**
     * Cancels the undo timer and any commit running inside it; viewModelScope is also cancelled
     * when the ViewModel is cleared.
     */
    override fun onCleared() {
        pendingJob?.cancel()
        super.onCleared()
    }

    /**
     * Cancels and forgets the undo job; with resetState true, addState returns to Idle and the
     * derived lists are rebuilt.
     */
    private fun cancelPending(resetState: Boolean) {
        pendingJob?.cancel()
        pendingJob = null
        if (resetState) {
            _uiState.update { it.withDerived(addState = SinglePhotoAddState.Idle) }
        }
    }

    // Commits the current photo to the album: marks the album as committing, then adds the
    // photo online or through the local sync queue and reports the outcome.
    private suspend fun commitAdd(albumId: String) {
        // Both ids are copied at the start, so a load or create that changes the fields while this
        // function suspends does not change which ids this commit uses.
        val fingerprintId = this.fingerprintId
        val photoLocalId = this.photoLocalId
        // Committing also clears any row error and sheet error left from an earlier attempt.
        _uiState.update {
            it.withDerived(
                addState = SinglePhotoAddState.Committing(albumId),
                rowErrorAlbumId = null,
                rowError = null,
                error = null,
            )
        }
        try {
            // Offline with a local photo: queue the add and finish right away.
            if (!networkMonitor.currentIsOnline() && !photoLocalId.isNullOrBlank()) {
                val result = albumSyncService.enqueueLocalAddWithResult(
                    albumId,
                    listOf(photoLocalId),
                    existingFingerprintIds = emptySet(),
                    rememberUnindexedForContinuation = true,
                )
                // markInAlbum runs only when the queue reports at least one photo added;
                // finishAddSuccess then chooses between the success hold and the unconfirmed
                // error.
                if (result.added > 0) {
                    recommendationStateStore.markInAlbum(photoLocalId, albumId)
                }
                finishAddSuccess(albumId, result)
                return
            }
            // Online cases: with a fingerprint, the add goes to the server below; with neither id,
            // it fails as unconfirmed; with only a local id, it goes to the local queue.
            if (!fingerprintId.isNullOrBlank() || photoLocalId.isNullOrBlank()) {
                if (fingerprintId.isNullOrBlank()) {
                    finishAddFailure(albumId, AlbumsError.Res(AlbumAddPhotosCopy.unconfirmedRes()))
                    return
                }
            } else {
                // No server fingerprint yet: only the local queue can take the photo.
                val result = albumSyncService.enqueueLocalAddWithResult(
                    albumId,
                    listOf(photoLocalId),
                    existingFingerprintIds = emptySet(),
                    rememberUnindexedForContinuation = true,
                )
                if (result.added > 0) {
                    recommendationStateStore.markInAlbum(photoLocalId, albumId)
                }
                finishAddSuccess(albumId, result)
                return
            }
            // Albums missing from allAlbums take the plain add route; albums whose policy adds via
            // contribute use the contribute endpoint.
            val dto = _uiState.value.allAlbums.firstOrNull { it.id == albumId }
            if (dto != null && dto.addsViaContribute()) {
                repository.contributePhotosToAlbum(albumId, listOf(fingerprintId))
            } else {
                repository.addPhotosToAlbum(albumId, listOf(fingerprintId))
            }
            // After the server add, the local store records the add as synced with its
            // fingerprint, and holdSucceeded adds the album to the membership set.
            recordOnlineAddLocally(albumId, photoLocalId, fingerprintId)
            photoLocalId?.let { recommendationStateStore.markInAlbum(it, albumId) }
            holdSucceeded(albumId)
        } catch (e: ApiException) {
            // Without a local id there is nothing to queue, and an unauthorized error is not sent
            // to the queue; both go to the sharing-access check first, then to the generic add
            // error if that check does not apply.
            if (photoLocalId.isNullOrBlank() || e.isUnauthorized) {
                if (!handleSharingAccessFailure(albumId, e)) {
                    finishAddFailure(albumId, AlbumsError.Res(SinglePhotoAddToAlbumCopy.addFailedRes()))
                }
                return
            }
            // Server rejected the add: fall back to the local sync queue.
            val result = albumSyncService.enqueueLocalAddWithResult(
                albumId,
                listOf(photoLocalId),
                existingFingerprintIds = emptySet(),
                rememberUnindexedForContinuation = true,
            )
            if (result.added > 0) {
                recommendationStateStore.markInAlbum(photoLocalId, albumId)
            }
            finishAddSuccess(albumId, result)
        } catch (e: Exception) {
            // Non-API failures in the try block end in the generic add error without trying the
            // local queue.
            finishAddFailure(albumId, AlbumsError.Res(SinglePhotoAddToAlbumCopy.addFailedRes()))
        }
    }

    /**
     * Returns normally when the remove is done or needs nothing more, and throws when there is
     * nothing to remove; removeMembership turns a throw into a row error.
     */
    private suspend fun commitRemove(album: AlbumDto) {
        // Queue the local remove by the local photo id; zero means nothing was removed locally.
        val photoId = photoLocalId
        val applied = if (!photoId.isNullOrBlank()) albumSyncService.enqueueLocalRemove(album.id, listOf(photoId)) else 0
        // Grant-based shared access and the album's visibility decide, through the policy, whether
        // the remove needs the server.
        val assumedContributorRemove = album.hasGrantBasedSharedAccess()
        val viaServerSync = AlbumDetailAccessPolicy.needsServerSync(
            visibility = album.visibility,
            viaAlbumAccess = assumedContributorRemove,
        )
        val fp = fingerprintId
        // The server remove runs only when nothing was removed locally and a fingerprint is known.
        if (applied != 0 || fp.isNullOrBlank() || !AlbumDetailLoadPolicy.shouldCallServerPhotoRemove(viaServerSync)) {
            // Without a local remove or a server sync, a missing local id leaves nothing to remove.
            if (applied == 0 && !viaServerSync && photoId.isNullOrBlank()) {
                throw IllegalStateException("no local membership to remove")
            }
            // Example: a local remove that reports 2 applied returns here without a server call,
            // and so does a server-synced album with a blank fingerprint.
            return
        }
        // With effective contribute rights the selection logic may route the remove through the
        // contribute endpoint; otherwise the plain remove endpoint is used.
        val contributeRemove = album.effectiveCanContribute()
        if (AlbumDetailSelectionActionLogic.usesContributeRemoveRoute(album, contributeRemove)) {
            repository.contributeRemovePhotosFromAlbum(album.id, listOf(fp))
        } else {
            repository.removePhotosFromAlbum(album.id, listOf(fp))
        }
    }

    private suspend fun finishAddSuccess(albumId: String, enqueueResult: EnqueueLocalAddResult) {
        // Nothing added and nothing failed, but some adds are still unconfirmed: report a failure
        // instead of the success hold.
        val allResolvableClientSide =
            enqueueResult.added == 0 &&
                enqueueResult.syncFailed == 0 &&
                enqueueResult.unconfirmed > 0
        // Example: added 0, syncFailed 0, unconfirmed 1 shows the unconfirmed error, while added
        // 0, syncFailed 1 still goes to the success hold.
        if (allResolvableClientSide) {
            finishAddFailure(albumId, AlbumsError.Res(AlbumAddPhotosCopy.unconfirmedRes()))
            return
        }
        holdSucceeded(albumId)
    }

    /**
     * Records an online add of the local photo as already synced, mapping it to its fingerprint id
     * when one is known.
     */
    private suspend fun recordOnlineAddLocally(
        albumId: String,
        localPhotoId: String?,
        fingerprintId: String?,
    ) {
        // A blank local id records nothing. Example: ids "12" and "abc" record "12" with the
        // mapping "12" to "abc", and a blank fingerprint records "12" with an empty mapping.
        val id = localPhotoId?.takeIf { it.isNotBlank() } ?: return
        albumSyncService.recordOnlineAddsAsSynced(
            albumId,
            listOf(id),
            fingerprintId?.takeIf { it.isNotBlank() }?.let { mapOf(id to it) } ?: emptyMap(),
        )
    }

    private suspend fun holdSucceeded(albumId: String) {
        // Brief success hold: show the "Added" state on the chosen cell for 400ms, then go idle.
        val hold = SinglePhotoAddToAlbumPolicy.SUCCESS_HOLD_MS
        // The set is read before the update; withDerived then rebuilds both album lists from it.
        val nextMembership = _uiState.value.alreadyInAlbumIds + albumId
        _uiState.update {
            it.withDerived(
                alreadyInAlbumIds = nextMembership,
                addState = SinglePhotoAddState.JustSucceeded(albumId),
            )
        }
        delay(hold)
        _uiState.update {
            it.withDerived(
                addState = SinglePhotoAddState.Idle,
            )
        }
    }

    /**
     * Resets to Idle and flags the row, but puts the reason into the sheet-level error and leaves
     * rowError as it was.
     */
    private fun finishAddFailure(albumId: String, reason: AlbumsError) {
        _uiState.update {
            it.withDerived(
                addState = SinglePhotoAddState.Idle,
                rowErrorAlbumId = albumId,
                error = reason,
            )
        }
    }

    /**
     * Uses copy rather than withDerived, so the album lists and addState stay as they were and
     * only the remove row shows its error.
     */
    private fun finishRemoveFailure(albumId: String) {
        _uiState.update {
            it.copy(
                removingAlbumId = null,
                rowErrorAlbumId = albumId,
                rowError = AlbumsError.Res(SinglePhotoAddToAlbumCopy.removeFailedRes()),
            )
        }
    }

    /**
     * When the failure maps to a sharing-access error, purges the album's local data and reports
     * the error's user message on this picker. Returns false when the failure is not a
     * sharing-access error.
     */
    private suspend fun handleSharingAccessFailure(albumId: String, e: ApiException): Boolean {
        // A null mapping means the failure is not a sharing-access error.
        val error = SharingAccessError.map(e.code, e.message) ?: return false
        // The title is read before the purge so that it can be passed along as the fallback title.
        val albumTitle = _uiState.value.allAlbums.firstOrNull { it.id == albumId }?.title
        localWipe.purge(albumId = albumId, reason = error, fallbackAlbumTitle = albumTitle)
        // The error goes through finishAddFailure even when the call comes from a remove, so
        // addState also returns to Idle.
        finishAddFailure(albumId, AlbumsError.External(error.userMessage))
        return true
    }

    /**
     * Decides whether the photo's membership in one album may be removed, from moderate and
     * contribute rights, the uploader found on the server, in the host context or in local rows,
     * and whether the photo is a visible local member.
     */
    private suspend fun resolveCanRemove(album: AlbumDto, currentUserId: String?): Boolean {
        val host = hostMembership
        val managerCanModerate = SinglePhotoAlbumMembershipManagePolicy.canModerate(album, host?.albumId, host?.canModerate)
        val managerCanContribute =
            SinglePhotoAlbumMembershipManagePolicy.canContribute(album, host?.albumId, host?.canContribute)
        val membershipUploadedBy =
            SinglePhotoAlbumMembershipManagePolicy.resolvedAlbumPhotoUploadedBy(
                targetAlbumId = album.id,
                hostAlbumId = host?.albumId,
                hostUploadedBy = host?.uploadedBy,
                membershipQueryUploadedBy = membershipQueryUploadedBy[album.id],
            )
        // The local id is read once; the fingerprint is matched against the current field value.
        val localId = photoLocalId
        val localUploadedBy =
            when {
                // Local rows are matched by local id when there is one and by fingerprint
                // otherwise, giving null when both ids are blank; a blank uploadedBy counts as
                // none.
                localId.isNullOrBlank() && fingerprintId.isNullOrBlank() -> null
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
        // Local membership is checked by local id when one is present; only without it is the
        // fingerprint used, and with neither id the photo is not represented.
        val representedInAlbum =
            when {
                !localId.isNullOrBlank() ->
                    membershipStore.visibleLocalIds(album.id).contains(localId)
                fingerprintId.isNullOrBlank() -> false
                else ->
                    membershipStore.visibleMembershipRows(album.id)
                        .any { it.fingerprintId == fingerprintId }
            }
        val uploadedByCurrentUser =
            SinglePhotoAlbumMembershipManagePolicy.isUploadedByCurrentUserForMembershipManage(
                canModerate = managerCanModerate,
                canContribute = managerCanContribute,
                isSharedAlbum = SinglePhotoAlbumMembershipManagePolicy.isSharedAlbum(album),
                currentUserId = currentUserId,
                albumPhotoUploadedBy = membershipUploadedBy,
                membershipUploadedBy = localUploadedBy,
                isVisibleLocalMember = representedInAlbum,
            )
        return SinglePhotoAlbumMembershipManagePolicy.canRemoveMembership(
            canModerate = managerCanModerate,
            canContribute = managerCanContribute,
            uploadedByCurrentUser = uploadedByCurrentUser,
        )
    }

    /**
     * Returns the list unchanged when there is no host, when the host album is already listed, or
     * when the host carries no album; otherwise the host album goes first.
     */
    private fun seedHostAlbum(
        albums: List<AlbumDto>,
        host: SinglePhotoAddToAlbumHostMembership?,
    ): List<AlbumDto> {
        if (host == null) return albums
        if (albums.any { it.id == host.albumId }) return albums
        val hostAlbum = host.album ?: return albums
        return listOf(hostAlbum) + albums
    }

    /**
     * Extension form for update lambdas; any argument left out keeps the receiver's current value.
     */
    private fun SinglePhotoAddToAlbumUiState.withDerived(
        alreadyInAlbumIds: Set<String> = this.alreadyInAlbumIds,
        addState: SinglePhotoAddState = this.addState,
        rowErrorAlbumId: String? = this.rowErrorAlbumId,
        rowError: AlbumsError? = this.rowError,
        error: AlbumsError? = this.error,
    ): SinglePhotoAddToAlbumUiState = withDerived(this, alreadyInAlbumIds, addState, rowErrorAlbumId, rowError, error)

    /**
     * Both overloads would have the same JVM signature, because an extension receiver compiles to
     * a first parameter, so this one takes a different JVM name.
     */
    @JvmName("withDerivedFrom")
    private fun withDerived(
        state: SinglePhotoAddToAlbumUiState,
        alreadyInAlbumIds: Set<String> = state.alreadyInAlbumIds,
        addState: SinglePhotoAddState = state.addState,
        rowErrorAlbumId: String? = state.rowErrorAlbumId,
        rowError: AlbumsError? = state.rowError,
        error: AlbumsError? = state.error,
    ): SinglePhotoAddToAlbumUiState {
        // The active row comes from the new addState, so both lists reflect the state being
        // written rather than the previous one.
        val activeRowId = SinglePhotoAddToAlbumPolicy.activeRowId(addState)
        // allAlbums is not changed here; callers that change it do so with copy before calling.
        return state.copy(
            addableAlbums =
                SinglePhotoAddToAlbumPolicy.addableAlbums(
                    albums = state.allAlbums,
                    alreadyInAlbumIds = alreadyInAlbumIds,
                    activeId = activeRowId,
                ),
            membershipAlbums =
                SinglePhotoAddToAlbumPolicy.membershipAlbums(
                    albums = state.allAlbums,
                    alreadyInAlbumIds = alreadyInAlbumIds,
                    activeId = activeRowId,
                ),
            alreadyInAlbumIds = alreadyInAlbumIds,
            addState = addState,
            rowErrorAlbumId = rowErrorAlbumId,
            rowError = rowError,
            error = error,
        )
    }
}
