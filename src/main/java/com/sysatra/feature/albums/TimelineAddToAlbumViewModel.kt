/*
 * Backs a sheet that adds the timeline's selected photos and videos to an existing album or to a
 * newly created private album. load stores the targets and builds the picker list from the user's
 * own albums, shared albums and pending local creates, then fills in covers and counts; it must
 * run before commitAdd or createAlbumAndAdd, because both read the stored targets. Both write
 * paths go through addTargetsToAlbum, which sends known fingerprint ids to the server and routes
 * items without one, or every item when the online call throws, into the sync service's local
 * queue. Results reach the UI only through uiState: a finished message that is shown once and then
 * cleared with consumeFinished, a per-row error, or a sheet-level error.
 */
package com.sysatra.feature.albums

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.AlbumPoliciesDefaults
import com.sysatra.core.model.addsViaContribute
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.shared.AlbumFlushFingerprintSync
import com.sysatra.feature.shared.AlbumMembershipFingerprintRegistrar
import com.sysatra.feature.shared.AlbumNewAlbumCreationPolicy
import com.sysatra.feature.shared.AlbumSyncService
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 「添加到相册」：列出可选相册 / 新建相册并加入所选照片。 */
@HiltViewModel
class TimelineAddToAlbumViewModel
    /**
     * Every collaborator is injected by Hilt; the view model keeps no persistent state of its own
     * beyond the targets list and the UI state flow.
     */
    @Inject
    internal constructor(
        private val repository: SysaTraRepository,
        private val albumSyncService: AlbumSyncService,
        private val networkMonitor: NetworkMonitor,
        private val authTokenStore: AuthTokenStore,
        private val pendingCreateStore: com.sysatra.core.datastore.AlbumPendingCreateStore,
        private val rollingAlbumIdStore: com.sysatra.core.datastore.RollingAlbumIdStore,
        private val localMetaStore: AlbumLocalMetaStore,
        private val derivedSnapshotStore: AlbumsDerivedSnapshotStore,
        private val fingerprintSync: AlbumFlushFingerprintSync,
        private val fingerprintRegistrar: AlbumMembershipFingerprintRegistrar,
    ) : ViewModel() {
        // Single mutable source of UI state; every change goes through update so each copy is
        // applied atomically to the latest value.
        private val _uiState = MutableStateFlow(TimelineAddToAlbumUiState())
        val uiState: StateFlow<TimelineAddToAlbumUiState> = _uiState.asStateFlow()

        // Selection set by load and read later by both commit paths; if load was never called it
        // stays empty, and addTargetsToAlbum then has nothing to send.
        private var targets: List<TimelineAddToAlbumTarget> = emptyList()

        /** 进入时加载可选相册列表。 */
        fun load(targets: List<TimelineAddToAlbumTarget>) {
            // Assigned before the coroutine starts, so the targets are kept even when the album
            // fetch below fails.
            this.targets = targets
            viewModelScope.launch {
                _uiState.update { it.copy(isLoading = true, error = null) }
                try {
                    // A failure here aborts the whole load into the catch block, while a
                    // shared-album failure below only degrades to an empty list.
                    val mine = repository.listMyAlbums()
                    val shared =
                        runCatching { repository.listSharedAlbums() }.getOrDefault(emptyList())
                    // distinctBy keeps the first occurrence, so an album returned by both calls is
                    // represented by its entry from listMyAlbums.
                    val merged = (mine + shared).distinctBy { it.id }
                    val family = authTokenStore.getFamily()
                    val familyId = family?.id
                    val userId = authTokenStore.getUserId().orEmpty()
                    // Albums whose creation is still pending locally are turned into AlbumDto so
                    // they can be filtered and shown next to the remote ones.
                    val pending =
                        pendingCreateStore.pendingCreatesForDisplay(familyId, userId)
                            .map { pendingCreateStore.asAlbumDto(it) }
                    // 只收录非本人、非共享、且本地存在规则的相册 id。
                    val distinctIds = (merged.map { it.id } + pending.map { it.id }).distinct()
                    // Example: a cloud album that is not shared with others, not owned by me and
                    // has a local rule is kept; the same album without a local rule, or any album
                    // while userId is blank, is dropped.
                    val visible = buildList {
                        for (id in distinctIds) {
                            val cloud = merged.firstOrNull { it.id == id }
                            // The remote visibility wins; the pending entry is used only when the
                            // id has no cloud album, and an id found in neither list is skipped.
                            val visibility =
                                cloud?.visibility
                                    ?: (pending.firstOrNull { it.id == id } ?: continue).visibility
                            if (AlbumPoliciesDefaults.Visibility.isSharedWithOthers(visibility)) continue
                            if (cloud?.isOwnedByMe == true) continue
                            if (userId.isBlank()) continue
                            if (localMetaStore.ruleFor(userId, id) != null) add(id)
                        }
                    }
                    // The catalog builder decides the final picker rows from the remote, pending
                    // and rolling albums plus the ids collected above.
                    val pickerAlbums =
                        AlbumAddToAlbumPickerCatalog.buildPickerAlbums(
                            remoteAlbums = merged,
                            pendingAlbums = pending,
                            rollingAlbumId = rollingAlbumIdStore.cachedRollingAlbumId(),
                            familyId = familyId,
                            privateOwnedAlbumIdsFromLocalMeta = visible.toSet(),
                        )
                    // Hydration runs first so that the cover and count lookups below read snapshot
                    // data for these albums.
                    derivedSnapshotStore.hydratePickerAlbums(pickerAlbums)
                    val coverPresentations =
                        pickerAlbums.associate { it.id to derivedSnapshotStore.coverPresentation(it) }
                    val groupCounts =
                        pickerAlbums.associate { it.id to derivedSnapshotStore.groupCount(it) }
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            albums = pickerAlbums,
                            coversByAlbumId = coverPresentations,
                            photoCountsByAlbumId = groupCounts,
                            error = null,
                        )
                    }
                } catch (e: Exception) {
                    // The album list from any earlier successful load stays in state; only the
                    // loading flag and the error change.
                    _uiState.update {
                        it.copy(isLoading = false, error = AlbumsError.Res(SinglePhotoAddToAlbumCopy.loadAlbumsFailedRes()))
                    }
                }
            }
        }

        /** 追加所选照片到一个已有相册。 */
        fun commitAdd(albumId: String) {
            // Only albums present in the current picker state can be committed; an unknown id is
            // ignored without an error.
            val album = _uiState.value.albums.firstOrNull { it.id == albumId } ?: return
            // While another commit is in flight, further taps are ignored.
            if (_uiState.value.committingAlbumId != null) return
            viewModelScope.launch {
                // Clears any earlier row error so that a retry starts from a clean row.
                _uiState.update { it.copy(committingAlbumId = albumId, rowErrorAlbumId = null, rowError = null) }
                try {
                    val outcome = addTargetsToAlbum(album)
                    Log.i(
                        TAG,
                        "commitAdd album=$albumId added=${outcome.added} already=${outcome.alreadyInAlbum}" +
                            " unconfirmed=${outcome.unconfirmed} failed=${outcome.failed}",
                    )
                    // The classifier maps the four counters to one outcome kind, and each kind
                    // below picks either a finish message or a row error.
                    when (
                        TimelineAddToAlbumCommit.classify(
                            added = outcome.added,
                            alreadyInAlbum = outcome.alreadyInAlbum,
                            unconfirmed = outcome.unconfirmed,
                            failed = outcome.failed,
                        )
                    ) {
                        // Every item was already in the album, so the sheet finishes with a
                        // message that takes only the album title.
                        TimelineAddToAlbumCommit.OutcomeKind.AllExisting ->
                            finish(R.string.timeline_add_album_all_existing, listOf(album.title))
                        // Unconfirmed and failed results keep the sheet open and attach the error
                        // to the chosen row, clearing committingAlbumId so the user can retry.
                        TimelineAddToAlbumCommit.OutcomeKind.Unconfirmed ->
                            _uiState.update {
                                it.copy(
                                    committingAlbumId = null,
                                    rowErrorAlbumId = albumId,
                                    rowError = AlbumsError.Res(AlbumAddPhotosCopy.unconfirmedRes()),
                                )
                            }
                        TimelineAddToAlbumCommit.OutcomeKind.Failed ->
                            _uiState.update {
                                it.copy(
                                    committingAlbumId = null,
                                    rowErrorAlbumId = albumId,
                                    rowError = AlbumsError.Res(SinglePhotoAddToAlbumCopy.addFailedRes()),
                                )
                            }
                        TimelineAddToAlbumCommit.OutcomeKind.Added -> {
                            // 共享相册在线且含非视频项时提示「同步中」。
                            val syncing =
                                AlbumPoliciesDefaults.Visibility.isSharedWithOthers(album.visibility) &&
                                    networkMonitor.currentIsOnline() &&
                                    targets.any { !it.isVideo }
                            // The message arguments are the number actually added and the album
                            // title.
                            finish(
                                if (syncing) R.string.timeline_add_album_added_syncing else R.string.timeline_add_album_added,
                                listOf(outcome.added, album.title),
                            )
                        }
                    }
                } catch (e: Exception) {
                    // Any exception thrown while adding is shown the same way as a classified
                    // failure, on the chosen row.
                    Log.w(TAG, "commitAdd crashed album=$albumId", e)
                    _uiState.update {
                        it.copy(
                            committingAlbumId = null,
                            rowErrorAlbumId = albumId,
                            rowError = AlbumsError.Res(SinglePhotoAddToAlbumCopy.addFailedRes()),
                        )
                    }
                }
            }
        }

        /** 新建相册（私有）并加入所选照片。 */
        fun createAlbumAndAdd(title: String) {
            // Surrounding whitespace is dropped, and a blank title does nothing.
            val trimmed = title.trim()
            if (trimmed.isEmpty()) return
            if (_uiState.value.committingAlbumId != null) return
            viewModelScope.launch {
                // 首选已有远端指纹的图片作为 representative，否则取第一个非视频项。
                val representative =
                    targets.firstOrNull { !it.isVideo && !it.fingerprintId.isNullOrBlank() }
                        ?: targets.firstOrNull { !it.isVideo }
                // Whether a seed fingerprint may be registered is decided before choosing the
                // server seed, because both policy calls below depend on it.
                val shouldRegisterSeed = fingerprintRegistrar.shouldRegisterBeforeCreateAlbumSeed()
                val representativeIsVideo = representative?.isVideo == true
                // The seed is derived from the representative item; when there is no
                // representative, it is computed with isVideo false and a null local fingerprint.
                val serverFallback =
                    AlbumNewAlbumCreationPolicy.serverSeedForRepresentative(
                        isVideo = representativeIsVideo,
                        localFingerprintId = representative?.fingerprintId,
                        metadataRegistrationEnabled = shouldRegisterSeed,
                    )
                // When the policy blocks creation, no album is created and the sheet shows a
                // sheet-level error asking for a sync first.
                if (AlbumNewAlbumCreationPolicy.shouldBlockRepresentativeForMissingPhotoFingerprint(
                        isOnline = networkMonitor.currentIsOnline(),
                        isVideo = representativeIsVideo,
                        serverSeedFingerprintId = serverFallback,
                        metadataRegistrationEnabled = shouldRegisterSeed,
                    )
                ) {
                    _uiState.update { it.copy(error = AlbumsError.Res(SinglePhotoAddToAlbumCopy.createRequiresSyncRes())) }
                    return@launch
                }
                try {
                    // The local id of the representative item, needed both to resolve its
                    // fingerprint and to look up person tags.
                    val representativeLocalId = representative?.mediaId?.toString()
                    // The registrar may replace the proposed seed, so this resolved value is the
                    // one used for the album and for skipping below.
                    val serverFingerprint =
                        fingerprintRegistrar.resolveCreateAlbumSeedFingerprintId(
                            proposedFingerprintId = serverFallback,
                            photoLocalId = representativeLocalId,
                        )
                    // Person tags are requested only when both the seed fingerprint and its local
                    // id are known; otherwise the album is created without tags.
                    val tags =
                        if (serverFingerprint.isNullOrBlank() || representativeLocalId.isNullOrBlank()) {
                            null
                        } else {
                            albumSyncService.personTagsForNewAlbum(listOf(representativeLocalId), listOf(serverFingerprint))
                        }
                    // New albums from this sheet are always created as private, seeded with the
                    // resolved fingerprint.
                    val album =
                        repository.createMyAlbum(
                            title = trimmed,
                            visibility = "private",
                            initialFingerprintId = serverFingerprint,
                            personTags = tags,
                        )
                    // The seed is already in the new album, so it is excluded here to avoid
                    // sending it a second time.
                    val outcome = addTargetsToAlbum(album, skipFingerprint = serverFingerprint)
                    // The album has already been created at this point; only the add step is
                    // reported as failed.
                    if (outcome.failed > 0) {
                        _uiState.update {
                            it.copy(error = AlbumsError.Res(SinglePhotoAddToAlbumCopy.addFailedRes()))
                        }
                        return@launch
                    }
                    // The count shown is the full selection size, not outcome.added.
                    finish(R.string.timeline_add_album_added, listOf(targets.size, trimmed))
                } catch (e: Exception) {
                    _uiState.update {
                        it.copy(error = AlbumsError.Res(SinglePhotoAddToAlbumCopy.createFailedRes()))
                    }
                }
            }
        }

        // The UI calls this after showing the finished message so that the message is not shown
        // again.
        fun consumeFinished() {
            _uiState.update { it.copy(finishedMessage = null, finishedMessageRes = null, finishedMessageArgs = emptyList()) }
        }

        // Per-item counters returned by addTargetsToAlbum and passed to
        // TimelineAddToAlbumCommit.classify.
        private data class AddOutcome(
            val added: Int = 0,
            val alreadyInAlbum: Int = 0,
            val unconfirmed: Int = 0,
            val failed: Int = 0,
        )

        /**
         * 把当前选择的项加入 [album]：有指纹的项在线加入（或 contribute），失败时整批转入本地队列；
         * 缺少指纹的项直接走本地队列。
         */
        private suspend fun addTargetsToAlbum(
            album: AlbumDto,
            skipFingerprint: String? = null,
        ): AddOutcome {
            /**
             * Local ids of all targets, used both for the fingerprint lookup and for the local
             * queue.
             */
            val localIds = targets.map { it.mediaId.toString() }
            val fpByLocalId = fingerprintSync.fingerprintIdsForLocalIds(localIds)
            /**
             * Fingerprints from the targets and from the sync lookup are merged, and the seed
             * passed as skipFingerprint is removed.
             */
            val fingerprintIds =
                TimelineAddToAlbumCommit.mergedFingerprintIds(targets, fpByLocalId)
                    .filter { it != skipFingerprint }
            var added = 0
            var alreadyInAlbum = 0
            var unconfirmed = 0
            var failed = 0
            try {
                if (fingerprintIds.isNotEmpty()) {
                    val addedCount =
                        if (album.addsViaContribute()) {
                            repository.contributePhotosToAlbum(album.id, fingerprintIds)
                        } else {
                            repository.addPhotosToAlbum(album.id, fingerprintIds)
                        }
                    added = addedCount
                    // Example: five fingerprints sent and three added gives two already in the
                    // album; coerceAtLeast keeps the value at zero if the server reports more than
                    // were sent.
                    alreadyInAlbum = (fingerprintIds.size - addedCount).coerceAtLeast(0)
                    if (addedCount > 0) {
                        // Starts from the synced lookup, and a non-blank fingerprint on a target
                        // overrides the entry for its media id.
                        val mediaIdToFp =
                            fpByLocalId.toMutableMap().also { map ->
                                targets.forEach { t ->
                                    val fp = t.fingerprintId?.takeIf { it.isNotBlank() }
                                    if (fp != null) map[t.mediaId.toString()] = fp
                                }
                            }
                        // Keeps local ids whose fingerprint was part of the sent batch, so only
                        // those are recorded as synced online.
                        val onlineIds =
                            localIds.filter { fp -> mediaIdToFp[fp]?.let { it in fingerprintIds.toSet() } == true }
                        // Marks these items as already synced so they are not queued again for
                        // this album.
                        albumSyncService.recordOnlineAddsAsSynced(
                            albumId = album.id,
                            localAssetIds = onlineIds,
                            fingerprintByLocalId = mediaIdToFp,
                        )
                    }
                }
            } catch (e: Exception) {
                // 在线加入失败：全部本地项转入队列；队列也未接收时按指纹数记为失败。
                Log.w(TAG, "addPhotos failed album=${album.id} fps=${fingerprintIds.size} contribute=${album.addsViaContribute()}", e)
                // The fallback queues every local id, including those without a fingerprint, and
                // returns early, so the missing-fingerprint step below does not run.
                val onlineFallback =
                    albumSyncService.enqueueLocalAddWithResult(album.id, localIds, existingFingerprintIds = emptySet(), rememberUnindexedForContinuation = true)
                // Example: three fingerprints sent, and the queue adds none and finds none
                // existing, gives failed = 3; if the queue accepts any item, failed stays 0.
                return AddOutcome(
                    added = added + onlineFallback.added,
                    alreadyInAlbum = alreadyInAlbum + onlineFallback.alreadyInAlbum,
                    unconfirmed = unconfirmed + onlineFallback.unconfirmed,
                    failed = if (onlineFallback.added == 0 && onlineFallback.alreadyInAlbum == 0) failed + fingerprintIds.size else failed,
                )
            }
            // 缺少指纹的项走本地队列。
            val missingFp = TimelineAddToAlbumCommit.localIdsMissingFingerprint(targets, fpByLocalId)
            /**
             * Reached only when the online step succeeded or was skipped; items without a
             * fingerprint are queued here.
             */
            if (missingFp.isNotEmpty()) {
                val queued = albumSyncService.enqueueLocalAddWithResult(album.id, missingFp, existingFingerprintIds = emptySet(), rememberUnindexedForContinuation = true)
                added += queued.added
                alreadyInAlbum += queued.alreadyInAlbum
                unconfirmed += queued.unconfirmed
            }
            // 既无可加入的指纹也无待入队项、且未跳过 seed 时，全部按待确认计。
            val finalUnconfirmed = if (
                fingerprintIds.isEmpty() &&
                    missingFp.isEmpty() &&
                    skipFingerprint.isNullOrBlank()
            ) targets.size else unconfirmed
            /**
             * Example: with nothing sent, nothing queued and no seed skipped, all four targets
             * count as unconfirmed, so an empty result is never reported as added.
             */
            return AddOutcome(added, alreadyInAlbum, finalUnconfirmed, failed)
        }

        // Clears the in-flight marker and publishes a string resource with its format arguments
        // for the UI to show once.
        private fun finish(res: Int, args: List<Any>) {
            _uiState.update { it.copy(committingAlbumId = null, finishedMessageRes = res, finishedMessageArgs = args) }
        }

        companion object {
            /**
             * Log tag shared by the commit paths and the add helper.
             */
            private const val TAG = "TimelineAddToAlbum"
        }
    }
