/*
 * Drives the people screen: one PeopleUiState lives in a MutableStateFlow, and each user action
 * either edits it directly or launches a viewModelScope coroutine that calls the repository, the
 * family-shared catalog or the naming pipeline and then writes the result back with update and
 * copy. Cluster data is not fetched here; init collects clustersSnapshotStore.published, and each
 * publication replaces the clusters and recomputes the unseen counts. The family-shared actions
 * all resolve a non-blank family id from tokenStore first and silently do nothing without one.
 * Merges, drag merges and name deletions record a single MergeUndoState that undoLastAction
 * consumes.
 */
package com.sysatra.feature.people

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.MergeSuggestionDto
import com.sysatra.feature.common.LibraryAnalysisPreferences
import com.sysatra.feature.common.LibraryCapabilityProgressSnapshot
import com.sysatra.feature.common.LibraryCapabilitySnapshots
import com.sysatra.feature.common.LibraryScanProgress
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.common.LibraryScanSchedulerGateway
import com.sysatra.feature.common.PlaceCoverageSnapshot
import com.sysatra.feature.common.PlaceCoverageStore
import com.sysatra.feature.shared.FamilySharedPersonCatalog
import com.sysatra.feature.shared.FamilySharedPersonEntry
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The repository, familySharedCatalog and _uiState are internal rather than private, so other code
 * in this module can reach them; everything else is used only inside this class.
 */
@HiltViewModel
class PeopleViewModel @Inject constructor(
    internal val repository: PeopleRepository,
    private val clustersSnapshotStore: PeopleClustersSnapshotStore,
    private val centroidCache: PersonCentroidCache,
    private val scanProgressStore: LibraryScanProgressStore,
    private val schedulerGateway: LibraryScanSchedulerGateway,
    private val placeCoverageStore: PlaceCoverageStore,
    private val analysisPreferences: LibraryAnalysisPreferences,
    internal val familySharedCatalog: FamilySharedPersonCatalog,
    private val namingPipeline: PersonNamingPipeline,
    private val tokenStore: AuthTokenStore,
) : ViewModel() {
    /**
     * All screen state lives here; writers use update with copy, except the snapshot collector in
     * init, which assigns value.
     */
    internal val _uiState = MutableStateFlow(PeopleUiState())
    val uiState: StateFlow<PeopleUiState> = _uiState.asStateFlow()
    val scanProgress: StateFlow<LibraryScanProgress> = scanProgressStore.progress
    val placeCoverage: StateFlow<PlaceCoverageSnapshot> = placeCoverageStore.snapshot
    /**
     * Each time any of the three sources emits, LibraryCapabilitySnapshots.resolve rebuilds the
     * capability snapshot. WhileSubscribed(5_000L) keeps the upstream collection alive for five
     * seconds after the last collector leaves, and the initial value is resolved from the current
     * value of each source, so the first read is already a real snapshot.
     */
    val capabilityProgress: StateFlow<LibraryCapabilityProgressSnapshot> = combine(
        placeCoverageStore.snapshot,
        scanProgressStore.progress,
        analysisPreferences.snapshot,
    ) { coverage, progress, preferences ->
        LibraryCapabilitySnapshots.resolve(coverage, progress, preferences)
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000L),
        LibraryCapabilitySnapshots.resolve(
            coverage = placeCoverageStore.snapshot.value,
            scan = scanProgressStore.progress.value,
            prefs = analysisPreferences.snapshot.value,
        ),
    )

    /**
     * Each launch below is a separate coroutine, so a failure or slow call in one does not delay
     * the others. loadMergeSuggestions and refreshFamilySharedPeople launch their own coroutines
     * as well.
     */
    init {
        viewModelScope.launch {
            // This collection runs for the ViewModel's lifetime. refreshUnseen must follow the
            // assignment because it reads namedGroups from the clusters just stored.
            clustersSnapshotStore.published.collect { snapshot ->
                _uiState.value = _uiState.value.applyClustersSnapshotFromStore(snapshot)
                refreshUnseen()
            }
        }
        viewModelScope.launch {
            // Any exception from reconciling duplicate clusters is swallowed, and nothing is
            // written to the state.
            runCatching { repository.reconcileDuplicateClusters() }
        }
        loadMergeSuggestions()
        viewModelScope.launch {
            // A failed centroid refresh is swallowed, the same way.
            runCatching { centroidCache.refreshFromServer() }
        }
        viewModelScope.launch { refreshFamilySharedPeople() }
        // Resolve the current user's own person identity.
        viewModelScope.launch { refreshMeIdentity() }
    }

    /**
     * Runs at init and again after toggleMe applies a change, so isMe compares against the
     * pipeline's latest display name and person id.
     */
    private suspend fun refreshMeIdentity() {
        val (meDisplayName, mePersonId) = namingPipeline.meIdentity()
        _uiState.update {
            it.copy(meDisplayName = meDisplayName, mePersonId = mePersonId)
        }
    }

    /**
     * Refreshes the family-shared people from the server, publishes them and lets
     * namingPipeline reconcile the owned share flags.
     */
    fun refreshFamilySharedPeople() {
        viewModelScope.launch {
            val family = tokenStore.getFamily() ?: return@launch
            // A null or blank family id counts as no family; the same guard appears in every
            // family-shared action.
            val familyId = family.id?.takeIf { it.isNotBlank() } ?: return@launch
            val refreshed = familySharedCatalog.refreshFromServer(familyId)
            // Always publish entries even if persons reconcile is skipped.
            _uiState.update {
                it.copy(
                    familySharedPeople = refreshed.entries,
                    dismissedFamilySharedPeople = familySharedCatalog.dismissedStillShared(familyId),
                )
            }
            // When the refresh carries no people, only the share-flag reconcile is skipped; the
            // entries and dismissed list above are already published.
            val persons = refreshed.people ?: return@launch
            namingPipeline.hydrateOwnedShareFlagsAndReconcile(persons, familyId)
        }
    }

    /**
     * After the catalog records the dismissal, applyFamilySharedVisibility rebuilds the cluster
     * list and both family-shared lists so the person disappears at once.
     */
    fun dismissFamilySharedPerson(personId: String) {
        viewModelScope.launch {
            val family = tokenStore.getFamily() ?: return@launch
            val familyId = family.id?.takeIf { it.isNotBlank() } ?: return@launch
            familySharedCatalog.dismiss(familyId, personId)
            applyFamilySharedVisibility(familyId)
        }
    }

    /**
     * The draft starts from the local alias when one exists, otherwise from the server display
     * name.
     */
    fun openFamilySharedRename(entry: FamilySharedPersonEntry) {
        _uiState.update {
            it.copy(
                familySharedRenameId = entry.personId,
                familySharedRenameDraft = entry.localAlias ?: entry.serverDisplayName,
            )
        }
    }

    fun updateFamilySharedRenameDraft(value: String) {
        _uiState.update { it.copy(familySharedRenameDraft = value) }
    }

    /**
     * Only the target id is cleared; the stale draft is replaced the next time
     * openFamilySharedRename runs.
     */
    fun dismissFamilySharedRename() {
        _uiState.update { it.copy(familySharedRenameId = null) }
    }

    /**
     * The target id and draft are read after the family lookup, so they hold whatever the user
     * entered by then. The list is reloaded from the catalog instead of patching the renamed
     * entry.
     */
    fun confirmFamilySharedRename() {
        viewModelScope.launch {
            val family = tokenStore.getFamily() ?: return@launch
            val familyId = family.id?.takeIf { it.isNotBlank() } ?: return@launch
            val targetId = _uiState.value.familySharedRenameId ?: return@launch
            familySharedCatalog.setLocalAlias(familyId, targetId, _uiState.value.familySharedRenameDraft)
            _uiState.update {
                it.copy(
                    familySharedRenameId = null,
                    familySharedPeople = familySharedCatalog.load(familyId),
                )
            }
        }
    }

    /**
     * Counts come from the clusters present when the coroutine starts; a failed computation yields
     * an empty map, which clears every badge.
     */
    fun refreshUnseen() {
        viewModelScope.launch {
            val current = _uiState.value.clusters
            val unseen = runCatching { repository.computeUnseenCounts(current.namedGroups) }
                .getOrDefault(emptyMap())
            _uiState.update { it.copy(unseenCounts = unseen) }
        }
    }

    /**
     * On failure the suggestion list becomes empty rather than keeping the old one.
     */
    fun loadMergeSuggestions() {
        viewModelScope.launch {
            val suggestions = runCatching { repository.loadMergeSuggestions() }.getOrDefault(emptyList())
            _uiState.update { it.copy(mergeSuggestions = suggestions) }
        }
    }

    /**
     * The naming sheet opens and any earlier save error clears right away; find-more suggestions
     * arrive later. Suggestions flagged defaultSelected are preselected: with A (true) and B
     * (false), selectedFindMoreIds becomes {A}. A failed lookup gives no suggestions and no
     * selection.
     */
    fun openNaming(clusterId: String) {
        _uiState.update { it.copy(namingClusterId = clusterId, saveError = null) }
        viewModelScope.launch {
            val suggestions = runCatching { repository.findMoreSuggestions(clusterId) }
                .getOrDefault(emptyList())
            _uiState.update {
                it.copy(
                    findMoreSuggestions = suggestions,
                    selectedFindMoreIds = suggestions
                        .filter { suggestion -> suggestion.defaultSelected }
                        .map { suggestion -> suggestion.clusterId }
                        .toSet(),
                )
            }
        }
    }

    /**
     * The state holds a read-only set, so a mutable copy is flipped: with {A, B}, toggling B gives
     * {A} and toggling C gives {A, B, C}.
     */
    fun toggleFindMoreSuggestion(clusterId: String) {
        _uiState.update { state ->
            val next = state.selectedFindMoreIds.toMutableSet()
            if (next.contains(clusterId)) next.remove(clusterId) else next.add(clusterId)
            state.copy(selectedFindMoreIds = next)
        }
    }

    /**
     * Old photos are cleared and loading set before the fetch, so the sheet never shows another
     * cluster's photos. A failed fetch ends with an empty list and loading false.
     */
    fun openTriage(clusterId: String) {
        _uiState.update {
            it.copy(
                triageClusterId = clusterId,
                triagePhotos = emptyList(),
                triagePhotosLoading = true,
            )
        }
        viewModelScope.launch {
            val photos = runCatching { repository.photosForClusters(clusterIdsFor(clusterId)) }
                .getOrDefault(emptyList())
            _uiState.update {
                it.copy(triagePhotos = photos, triagePhotosLoading = false)
            }
        }
    }

    /** Review naming-flow photos; single-photo groups open the viewer directly. */
    fun reviewNamingPhotos(clusterId: String) {
        // Exactly one photo opens the viewer while the naming sheet stays open. Any other count,
        // including zero, closes naming and opens triage, which loads the photos again.
        viewModelScope.launch {
            val photos = repository.photosForClusters(clusterIdsFor(clusterId))
            if (photos.size == 1) {
                openPhotoViewer(photos, photos.first().mediaId)
            } else {
                dismissNaming()
                openTriage(clusterId)
            }
        }
    }

    fun openPhotoViewer(photos: List<PersonPhotoItem>, initialPhotoId: Long) {
        // An empty list is ignored, so photoViewer is never set without photos.
        if (photos.isEmpty()) return
        _uiState.update {
            it.copy(
                photoViewer = PeoplePhotoViewerState(
                    photos = photos,
                    initialPhotoId = initialPhotoId,
                ),
            )
        }
    }

    fun openTriagePhoto(photoId: Long) {
        val photos = _uiState.value.triagePhotos
        if (photos.isEmpty()) return
        // The viewer opens only if the id is in the current triage list; an unknown id does
        // nothing.
        if (photos.any { it.mediaId == photoId }) {
            openPhotoViewer(photos = photos, initialPhotoId = photoId)
        }
    }

    fun dismissPhotoViewer() {
        _uiState.update { it.copy(photoViewer = null) }
    }

    fun dismissTriage() {
        _uiState.update { it.copy(triageClusterId = null, triagePhotos = emptyList(), triagePhotosLoading = false) }
    }

    /**
     * The toast with count appears immediately, and the triage photos are then fetched again for
     * every id behind the cluster. The count feeds only the toast.
     */
    fun stashTriageSelection(clusterId: String, count: Int) {
        _uiState.update { it.copy(toast = PeopleToast.Stashed(count)) }
        viewModelScope.launch {
            val photos = repository.photosForClusters(clusterIdsFor(clusterId))
            _uiState.update { it.copy(triagePhotos = photos) }
        }
    }

    /**
     * This works like stashTriageSelection but shows the split toast.
     */
    fun splitTriageSelection(clusterId: String, count: Int) {
        _uiState.update { it.copy(toast = PeopleToast.SplitToNew(count)) }
        viewModelScope.launch {
            val photos = repository.photosForClusters(clusterIdsFor(clusterId))
            _uiState.update { it.copy(triagePhotos = photos) }
        }
    }

    /**
     * Clears everything the naming flow set, so the next openNaming starts with no leftover
     * selection or error.
     */
    fun dismissNaming() {
        _uiState.update {
            it.copy(
                namingClusterId = null,
                findMoreSuggestions = emptyList(),
                selectedFindMoreIds = emptySet(),
                saveError = null,
            )
        }
    }

    /**
     * The cluster id and find-more selection are captured before launching, so later state changes
     * do not alter this save.
     */
    fun saveName(displayName: String, markAsMe: Boolean = false) {
        val clusterId = _uiState.value.namingClusterId ?: return
        val extra = _uiState.value.selectedFindMoreIds.toList()
        viewModelScope.launch {
            val cluster = findCluster(clusterId)
            val folded = cluster?.foldedClusterIds.orEmpty()
            // The primary id, its folded ids and the chosen extras are merged without duplicates:
            // c1, folded [c2] and extras [c2, c3] give [c1, c2, c3].
            val ids = (listOf(clusterId) + folded + extra).distinct()
            // More than one id binds them all under the name; only the single-id path passes
            // markAsMe on.
            val ok = if (ids.size > 1) {
                repository.bindClusters(ids, displayName)
            } else {
                repository.bindName(clusterId, displayName, markAsMe)
            }
            // On success the sheet closes and a toast shows; on failure the sheet stays open with
            // SaveFailed.
            if (ok) {
                dismissNaming()
                _uiState.update { it.copy(toast = PeopleToast.Saved) }
            } else {
                _uiState.update { it.copy(saveError = PeopleSaveError.SaveFailed) }
            }
        }
    }

    fun ignoreNamingCluster() {
        val clusterId = _uiState.value.namingClusterId ?: return
        viewModelScope.launch {
            // Every id behind the item is ignored one by one, not just the id that was tapped.
            clusterIdsFor(clusterId).forEach { repository.ignoreCluster(it) }
            dismissNaming()
            _uiState.update { it.copy(toast = PeopleToast.RemovedFromList) }
        }
    }

    fun hideCluster(clusterId: String) {
        viewModelScope.launch {
            clusterIdsFor(clusterId).forEach { repository.ignoreCluster(it) }
            _uiState.update { it.copy(toast = PeopleToast.RemovedFromList) }
        }
    }

    fun hideNamedGroup(group: NamedGroup) {
        viewModelScope.launch {
            // Hiding a named group ignores the representative cluster.
            repository.ignoreCluster(group.representativeClusterId)
            _uiState.update { it.copy(toast = PeopleToast.RemovedFromList) }
        }
    }

    fun loadPreviewFaces(key: String, clusterIds: List<String>) {
        // Previews are cached per key, so a blank key or one already present returns without
        // fetching.
        if (key.isBlank() || _uiState.value.longPressPreviews.containsKey(key)) return
        viewModelScope.launch {
            val previews = repository.previewFacesForClusters(clusterIds)
            _uiState.update {
                it.copy(longPressPreviews = it.longPressPreviews + (key to previews))
            }
        }
    }

    /**
     * Removes the name from every cluster behind [group] and offers an undo on success.
     */
    fun deleteName(group: NamedGroup) {
        // When the group resolves to no cluster ids, nothing is sent to the repository.
        val clusterIds = PeopleUnbindName.clusterIds(group)
        if (clusterIds.isEmpty()) return
        viewModelScope.launch {
            val success = repository.deleteName(clusterIds)
            // Undo is offered only after a successful delete. It stores the ids and the old name
            // so undoLastAction can bind them again; a failed delete changes nothing.
            if (success) {
                _uiState.update {
                    it.copy(
                        undoState = MergeUndoState(
                            notice = PeopleUndoNotice.NameDeleted,
                            sourceClusterId = group.representativeClusterId,
                            previousName = group.displayName,
                            clusterIds = clusterIds,
                        ),
                    )
                }
            }
        }
    }

    /** Undo one level: restore merge/drag assignments, or re-bind a deleted group. */
    fun undoLastAction() {
        // The undo entry is captured before launching, so a clearUndo during the call does not
        // cancel it.
        val undo = _uiState.value.undoState ?: return
        viewModelScope.launch {
            when (undo.notice) {
                PeopleUndoNotice.NameDeleted -> {
                    // A missing previous name binds the clusters under an empty string.
                    val ok = repository.bindClusters(
                        clusterIds = undo.clusterIds,
                        displayName = undo.previousName.orEmpty(),
                    )
                    // A failed restore drops the undo entry and shows SaveFailed; return skips the
                    // Undone toast.
                    if (!ok) {
                        _uiState.update {
                            it.copy(
                                undoState = null,
                                saveError = PeopleSaveError.SaveFailed,
                            )
                        }
                        return@launch
                    }
                }
                else -> {
                    // Every notice other than NameDeleted, such as MergedInto, is undone through
                    // the source cluster id.
                    val ok = repository.undoMerge(undo.sourceClusterId)
                    if (!ok) {
                        _uiState.update {
                            it.copy(
                                undoState = null,
                                saveError = PeopleSaveError.SaveFailed,
                            )
                        }
                        return@launch
                    }
                }
            }
            // Both successful branches end here, clearing the undo entry and confirming with a
            // toast.
            _uiState.update { it.copy(undoState = null, toast = PeopleToast.Undone) }
        }
    }

    fun clearUndo() {
        _uiState.update { it.copy(undoState = null) }
    }

    fun openDismissedFamilySharedSheet() {
        viewModelScope.launch {
            // With no usable family id, the sheet still opens with an empty list.
            val family = tokenStore.getFamily()
            val familyId = family?.id?.takeIf { it.isNotBlank() }
            _uiState.update {
                it.copy(
                    dismissedFamilySharedPeople = if (familyId == null) emptyList()
                    else familySharedCatalog.dismissedStillShared(familyId),
                    showDismissedFamilySharedSheet = true,
                )
            }
        }
    }

    fun dismissDismissedFamilySharedSheet() {
        _uiState.update { it.copy(showDismissedFamilySharedSheet = false) }
    }

    fun undismissFamilySharedPerson(personId: String) {
        viewModelScope.launch {
            val family = tokenStore.getFamily() ?: return@launch
            val familyId = family.id?.takeIf { it.isNotBlank() } ?: return@launch
            familySharedCatalog.undismiss(familyId, personId)
            applyFamilySharedVisibility(familyId)
        }
    }

    /**
     * The clusters are rebuilt from the store's published value, not from the current ui state,
     * and filtered by every dismissed person id the catalog holds (that call takes no family id).
     * Both family-shared lists are then reloaded for this family.
     */
    private suspend fun applyFamilySharedVisibility(familyId: String) {
        val dismissed = familySharedCatalog.allDismissedPersonIds()
        _uiState.update {
            it.copy(
                clusters = clustersSnapshotStore.published.value.hidingDismissedFamilyHintClusters(
                    dismissedPersonIds = dismissed,
                ),
                familySharedPeople = familySharedCatalog.load(familyId),
                dismissedFamilySharedPeople = familySharedCatalog.dismissedStillShared(familyId),
            )
        }
    }

    // 已隐藏的人物
    fun openHiddenSheet() {
        // The sheet is shown only after the hidden list has loaded.
        viewModelScope.launch {
            val hidden = repository.getHiddenPeople()
            _uiState.update { it.copy(showHiddenSheet = true, hiddenPeople = hidden) }
        }
    }

    fun dismissHiddenSheet() {
        _uiState.update { it.copy(showHiddenSheet = false) }
    }

    fun unhideCluster(clusterId: String) {
        viewModelScope.launch {
            // The hidden list is fetched again after unhiding, so the restored cluster leaves the
            // sheet.
            repository.unhideCluster(clusterId)
            val hidden = repository.getHiddenPeople()
            _uiState.update { it.copy(hiddenPeople = hidden, toast = PeopleToast.Restored) }
        }
    }

    // 全员已读
    fun markAllSeen() {
        // refreshUnseen launches its own coroutine, so the toast may appear before the new counts
        // land.
        viewModelScope.launch {
            val clusters = _uiState.value.clusters
            repository.markAllPeopleSeen(clusters.namedGroups)
            refreshUnseen()
            _uiState.update { it.copy(toast = PeopleToast.AllMarkedSeen) }
        }
    }

    fun findCluster(clusterId: String): PersonClusterItem? {
        val snapshot = _uiState.value.clusters
        // Named, unnamed and low-quality clusters are searched in that order; the first matching
        // id wins, and null means it is in none of them.
        return (snapshot.named + snapshot.unnamed + snapshot.lowQuality).firstOrNull { it.clusterId == clusterId }
    }

    private fun clusterIdsFor(clusterId: String): List<String> {
        // An id not in the current snapshot is used alone, and a cluster without allClusterIds
        // gives only its own id. Cluster c1 with allClusterIds [c1, c4] yields [c1, c4].
        val cluster = findCluster(clusterId) ?: return listOf(clusterId)
        return cluster.allClusterIds ?: listOf(cluster.clusterId)
    }

    /**
     * Only the source is recorded; mergeInto later reads it and performs the merge.
     */
    fun openMergePickerForCluster(cluster: PersonClusterItem) {
        _uiState.update {
            it.copy(
                mergePickerSource = MergePickerSource.Cluster(cluster),
            )
        }
    }

    fun openMergePickerForGroup(group: NamedGroup) {
        _uiState.update {
            it.copy(
                mergePickerSource = MergePickerSource.NamedGroup(group),
            )
        }
    }

    fun dismissMergePicker() {
        _uiState.update { it.copy(mergePickerSource = null) }
    }

    fun mergeInto(target: NamedGroup) {
        // The source is captured before launching, so dismissing the picker during the merge does
        // not affect it.
        val source = _uiState.value.mergePickerSource ?: return
        viewModelScope.launch {
            when (source) {
                is MergePickerSource.Cluster -> {
                    repository.mergeClusterIntoNamed(source.cluster.clusterId, target)
                }
                is MergePickerSource.NamedGroup -> {
                    repository.mergeNamedGroup(source.group, target)
                }
            }
            // The undo state is built without checking the merge result. previousName is kept
            // only for a single-cluster source and is null for a named group.
            _uiState.update {
                it.copy(
                    mergePickerSource = null,
                    undoState = MergeUndoState(
                        notice = PeopleUndoNotice.MergedInto(target.displayName),
                        sourceClusterId = source.representativeClusterId,
                        previousName = source.displayName.takeIf {
                            source is MergePickerSource.Cluster
                        },
                    ),
                )
            }
        }
    }

    /** Selects [source] as the merge source and merges it into [target]. */
    fun mergeNamedGroupInto(source: NamedGroup, target: NamedGroup) {
        // mergeInto reads the source synchronously from the state, so this update must come first.
        _uiState.update {
            it.copy(mergePickerSource = MergePickerSource.NamedGroup(source))
        }
        mergeInto(target)
    }

    /** Whether [group] is the current user's own person. */
    fun isMe(group: NamedGroup): Boolean = MePersonIdentity.isMe(
        group = group,
        meDisplayName = _uiState.value.meDisplayName,
        mePersonId = _uiState.value.mePersonId,
    )

    /**
     * Marks or unmarks [group] as the current user; shows a hint toast when the
     * pipeline asks for it.
     */
    fun toggleMe(group: NamedGroup, set: Boolean) {
        viewModelScope.launch {
            // When the pipeline reports nothing applied, the identity and state stay unchanged.
            val result = namingPipeline.setMe(group, set)
            if (!result.applied) return@launch
            refreshMeIdentity()
            if (result.showHintToast) {
                _uiState.update { it.copy(toast = PeopleToast.MeMarked) }
            }
        }
    }

    fun dismissDragMergeHint() {
        _uiState.update { it.copy(showDragMergeHint = false) }
    }

    fun startDragMerge(clusterId: String) {
        // Starting a drag also hides the drag hint for the rest of this state.
        _uiState.update { it.copy(draggingClusterId = clusterId, showDragMergeHint = false) }
    }

    /**
     * Null clears the highlighted drop target.
     */
    fun updateDropTarget(groupId: String?) {
        _uiState.update { it.copy(dropTargetGroupId = groupId) }
    }

    fun cancelDragMerge() {
        _uiState.update { it.copy(draggingClusterId = null, dropTargetGroupId = null) }
    }

    fun completeDragMerge(target: NamedGroup) {
        // Returns early when no drag is in progress.
        val clusterId = _uiState.value.draggingClusterId ?: return
        viewModelScope.launch {
            // The name is read before merging, while the cluster is still in the snapshot, so undo
            // can restore it.
            val displayName = findCluster(clusterId)?.displayName
            val ok = repository.dragMergeClusterIntoNamed(clusterId, target)
            // The drag state is cleared whether or not the merge succeeded; the undo entry is set
            // only on success.
            cancelDragMerge()
            if (ok) {
                _uiState.update {
                    it.copy(
                        undoState = MergeUndoState(
                            notice = PeopleUndoNotice.MergedInto(target.displayName),
                            sourceClusterId = clusterId,
                            previousName = displayName,
                        ),
                    )
                }
            }
        }
    }

    fun acceptMergeSuggestion(suggestion: MergeSuggestionDto) {
        viewModelScope.launch {
            // The pair id stays in mergeInFlightIds while the request runs and is removed in both
            // outcomes.
            _uiState.update { it.copy(mergeInFlightIds = it.mergeInFlightIds + suggestion.pairId) }
            val success = repository.acceptMergeSuggestion(suggestion)
            _uiState.update {
                it.copy(
                    mergeInFlightIds = it.mergeInFlightIds - suggestion.pairId,
                    mergeSuggestions = if (success) {
                        it.mergeSuggestions.filterNot { item -> item.pairId == suggestion.pairId }
                    } else {
                        it.mergeSuggestions
                    },
                    toast = if (success) PeopleToast.MergeSuggestionAccepted else null,
                    saveError = if (success) null else PeopleSaveError.MergeSuggestionFailed,
                )
            }
        }
    }

    fun dismissMergeSuggestion(suggestion: MergeSuggestionDto) {
        viewModelScope.launch {
            _uiState.update { it.copy(mergeInFlightIds = it.mergeInFlightIds + suggestion.pairId) }
            // Dismissal identifies the pair by both person ids, while the in-flight set and list
            // filtering use pairId.
            val success = repository.dismissMergeSuggestion(
                suggestion.personAId,
                suggestion.personBId,
            )
            _uiState.update {
                it.copy(
                    mergeInFlightIds = it.mergeInFlightIds - suggestion.pairId,
                    mergeSuggestions = if (success) {
                        it.mergeSuggestions.filterNot { item -> item.pairId == suggestion.pairId }
                    } else {
                        it.mergeSuggestions
                    },
                )
            }
        }
    }

    fun pauseLibraryScan() {
        // Pausing goes only through the scheduler gateway; the progress store is not touched here.
        schedulerGateway.pauseContentOrganizing()
    }

    fun resumeLibraryScan() {
        // The store is resumed before indexing is scheduled again.
        scanProgressStore.resume()
        schedulerGateway.scheduleIndexIfNeeded()
    }

    fun clearToast() {
        _uiState.update { it.copy(toast = null) }
    }

}

/** The published snapshot replaces the clusters; the rest of the state is kept. */
private fun PeopleUiState.applyClustersSnapshotFromStore(snapshot: PeopleClustersState): PeopleUiState =
    copy(clusters = snapshot)
