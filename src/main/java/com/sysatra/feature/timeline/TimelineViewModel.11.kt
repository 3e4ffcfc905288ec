package com.sysatra.feature.timeline

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.TimelineFilterPreferencesStore
import com.sysatra.feature.common.BillingEntitlementCache
import com.sysatra.feature.common.MembershipEntryFocus
import com.sysatra.feature.common.MembershipNavController
import com.sysatra.feature.common.PlaceSetEntitlement
import com.sysatra.feature.socialpublish.service.place.NearbyPOICandidate
import com.sysatra.feature.socialpublish.service.place.NearbyPOISearchService
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class TimelineViewModel(
    private val repository: TimelineRepository,
    private val snapshotStore: TimelineSnapshotStore,
    private val photoLocalityIndex: PhotoLocalityIndex,
    private val entitlementCache: BillingEntitlementCache,
    private val membershipNav: MembershipNavController,
    private val filterPreferencesStore: TimelineFilterPreferencesStore,
    private val nearbyPOISearchService: NearbyPOISearchService,
) : ViewModel() {
    private val chipSelection = MutableStateFlow(TimelineChipSelection.allLibrary)
    private val filterTransitionUi = MutableStateFlow<TimelineUiState?>(null)

    private var dateJumpJob: Job? = null
    private var photoJumpJob: Job? = null

    /**
     * Switches the chip selection to the All library, persists that choice and reloads the window for it.
     */
    private suspend fun ensureAllLibraryChipForPhotoJump() {
        // Already on All: returning here skips a redundant save and reload.
        if (chipSelection.value.selected == TimelineLibraryChip.All) {
            return
        }
        val selection = TimelineChipSelection.allLibrary
        // The selection is set before the switch is scheduled and before saving, so the reload
        // sees the All chip.
        chipSelection.value = selection
        scheduleImmediateFilterSwitch()
        filterPreferencesStore.saveChipSelection(selection.selected.persistedRaw)
        reloadWindowForChip(selection.selected)
    }

    /**
     * Returns sections only when All is selected, no filter transition is pending and the
     * published state already shows non-empty All sections; otherwise null.
     */
    private fun settledAllLibrarySections(): List<TimelineSection>? {
        if (chipSelection.value.selected != TimelineLibraryChip.All) {
            return null
        }
        // A pending transition means uiState may still hold sections from the previous chip.
        if (filterTransitionUi.value != null) {
            return null
        }
        val state = uiState.value
        if (state.chipSelection.selected == TimelineLibraryChip.All && state.sections.isNotEmpty()) {
            return state.sections
        }
        return null
    }

    /**
     * Loads one more timeline page. Returns null without loading when nothing is published yet
     * or another prefetch already holds the lock.
     */
    private suspend fun tryPrefetchOnePage(): Boolean? {
        if (snapshotStore.publishedPhotos.value.isEmpty()) {
            return null
        }
        // tryLock rather than lock: a concurrent caller gets null at once instead of waiting for
        // the running prefetch.
        if (!prefetchMutex.tryLock()) {
            return null
        }
        try {
            return prefetchOneTimelinePage()
        } finally {
            prefetchMutex.unlock()
        }
    }

    private fun invalidatePhotoJumpIntent() {
        // Nothing in flight: skip so the generation is not advanced needlessly.
        if (photoJumpJob == null &&
            !_photoJumpProgressVisible.value &&
            !photoJumpActive.get()
        ) {
            return
        }
        // Advancing the generation makes any value captured before this call no longer match.
        photoJumpGeneration.incrementAndGet()
        photoJumpJob?.cancel()
        photoJumpJob = null
        _photoJumpProgressVisible.value = false
        _photoJumpScrollTarget.value = null
        photoJumpActive.set(false)
    }

    private fun invalidateDateJumpIntent() {
        // Unlike photo jumps, date jumps keep no separate active flag.
        if (dateJumpJob == null && !_dateJumpProgressVisible.value) {
            return
        }
        dateJumpGeneration.incrementAndGet()
        dateJumpJob?.cancel()
        dateJumpJob = null
        _dateJumpProgressVisible.value = false
        _dateJumpScrollTarget.value = null
    }

    fun markExternalPrint(photoIds: List<Long>) {
        viewModelScope.launch {
            // Failures are swallowed; callers get no signal that marking failed.
            runCatching { repository.markExternalPrint(photoIds) }
        }
    }

    fun hidePhoto(photoId: Long) {
        viewModelScope.launch {
            hidePhotoOnce(photoId)
        }
    }

    suspend fun resolveFingerprintId(photoId: Long): String? = repository.getFingerprintId(photoId)

    suspend fun resolveViewerPlaceName(photo: TimelinePhoto): String? =
        photoLocalityIndex.resolveViewerPlaceName(photo)

    suspend fun searchSetPlacePOIs(
        query: String,
        latitude: Double?,
        longitude: Double?,
    ): List<NearbyPOICandidate> = nearbyPOISearchService.searchPOIs(query, latitude, longitude)

    suspend fun fetchNearbySetPlacePOIs(latitude: Double, longitude: Double): List<NearbyPOICandidate> =
        nearbyPOISearchService.fetchNearbyPOIs(latitude, longitude)

    fun refreshPlaceSetEntitlement() {
        viewModelScope.launch {
            // A failed refresh is ignored, and the entitlement then comes from the last cached
            // tier.
            runCatching { entitlementCache.refresh() }
            _canSetPlace.value = PlaceSetEntitlement.allows(entitlementCache.tier)
        }
    }

    /** @return 若无权限，已跳转会员页并返回 false */
    fun requestSetPlace(): Boolean {
        // Uses the cached tier without refreshing it first.
        val allows = PlaceSetEntitlement.allows(entitlementCache.tier)
        _canSetPlace.value = allows
        if (!allows) {
            membershipNav.openMembership(MembershipEntryFocus.Upgrade)
        }
        return allows
    }

    private val fillTimelineUiState = MutableStateFlow(TimelineUiState(isLoading = true))
    private val prefetchMutex = Mutex()
    private val _canSetPlace = MutableStateFlow(false)
    private val dateJumpGeneration = AtomicLong(0L)
    private val _dateJumpProgressVisible = MutableStateFlow(false)
    private val _dateJumpScrollTarget = MutableStateFlow<TimelineDateJumpScrollTarget?>(null)
    private val photoJumpGeneration = AtomicLong(0L)
    private val photoJumpActive = AtomicBoolean(false)
    private val _photoJumpProgressVisible = MutableStateFlow(false)
    private val _photoJumpScrollTarget = MutableStateFlow<TimelineDateJumpScrollTarget?>(null)
    /**
     * Read-only view; all updates go through fillTimelineUiState.
     */
    val uiState: StateFlow<TimelineUiState> = fillTimelineUiState.asStateFlow()

    private companion object
}
