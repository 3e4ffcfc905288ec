package com.sysatra.feature.socialpublish.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.feature.socialpublish.domain.CaptionEnvironmentContext
import com.sysatra.feature.socialpublish.domain.CaptionWeatherLoadState
import com.sysatra.feature.socialpublish.domain.DraftPlaceSectionItem
import com.sysatra.feature.socialpublish.service.CaptionGenerationHistoryStore
import com.sysatra.feature.socialpublish.service.LongformDraftLifecycleBus
import com.sysatra.feature.socialpublish.service.place.NearbyPOICandidate
import com.sysatra.feature.socialpublish.service.place.NearbyPOISearchService
import com.sysatra.feature.socialpublish.service.place.PublishSessionPlaceStore
import com.sysatra.feature.socialpublish.service.weather.ContextBundleBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SocialDraftEntryViewModel(
    private val captionHistoryStore: CaptionGenerationHistoryStore,
    private val contextBundleBuilder: ContextBundleBuilder,
    private val placeStore: PublishSessionPlaceStore,
    private val nearbyPOISearchService: NearbyPOISearchService,
    private val lifecycleBus: LongformDraftLifecycleBus
) : ViewModel() {

    private val _state = MutableStateFlow(SocialDraftEntryUiState())
    val state: StateFlow<SocialDraftEntryUiState> = _state.asStateFlow()
    private var currentDraftId: String? = null
    private var batchReviewType: String? = null
    private var weatherContextEligible = false
    private var cachedEnvironment: CaptionEnvironmentContext? = null
    private var leaveInProgress = false
    /**
     * Reads the UI state once. Later steps use that snapshot, so changes made while the fetch runs
     * only take effect on the next call.
     */
    fun refreshWeatherEnvironment() {
        viewModelScope.launch {
            val state = _state.value
            // With no ordered refs there is nothing to anchor weather to, so the cached
            // environment and eligibility are cleared before returning.
            if (state.orderedRefs.isEmpty()) {
                cachedEnvironment = null
                weatherContextEligible = false
                _state.update { it.copy(weatherLoadState = CaptionWeatherLoadState.UNAVAILABLE, weatherSummary = null) }
                return@launch
            }
            _state.update { it.copy(weatherLoadState = CaptionWeatherLoadState.LOADING) }
            val resolved = contextBundleBuilder.recordSnapshots(state.records)
            val eligibility = contextBundleBuilder.buildSync(state.orderedRefs, resolved, batchReviewType)
            weatherContextEligible = eligibility.includesWeatherInPrompt
            // Weather is fetched only when the bundle allows it in the prompt and the user has
            // turned it on. If either is off, the cached environment is dropped.
            if (!weatherContextEligible || !state.useWeatherInCopy) {
                cachedEnvironment = null
                _state.update {
                    it.copy(
                        weatherLoadState = CaptionWeatherLoadState.UNAVAILABLE,
                        weatherSummary = null
                    )
                }
                return@launch
            }
            val env = contextBundleBuilder.fetchEnvironment(
                anchor = eligibility.anchor,
                locale = "zh"
            )
            cachedEnvironment = env
            // A null environment ends as UNAVAILABLE, not as an error state.
            _state.update {
                it.copy(
                    weatherLoadState = if (env != null) CaptionWeatherLoadState.RESOLVED else CaptionWeatherLoadState.UNAVAILABLE,
                    weatherSummary = env?.weatherSummary
                )
            }
            // This also runs when the environment is null, so the session then records a null
            // snapshot id.
            captionHistoryStore.updateDraftSessionState(
                sessionId = currentDraftId,
                weatherSnapshotId = env?.weatherSnapshotId
            )
        }
    }

    internal suspend fun refreshPlaceSection() {
        withContext(Dispatchers.IO) {
            val aggregatedIds = placeStore.aggregateUserPlaceIds(currentDraftId)
            val placesById = placeStore.getAllUserPlaces().associateBy { it.id }
            val session = placeStore.getSession(currentDraftId)
            val selectedId = session?.userPlaceIdRaw
            // Order follows aggregatedIds. Ids with no matching user place are dropped.
            val items = aggregatedIds.mapNotNull { id ->
                placesById[id]?.let { place ->
                    DraftPlaceSectionItem(
                        id = id,
                        displayName = place.displayName,
                        isSelected = id == selectedId
                    )
                }
            }
            // Without a session, the current multi-place flag and shop name are kept.
            _state.update {
                it.copy(
                    draftPlaceItems = items,
                    useMultiPlace = session?.useMultiPlace ?: it.useMultiPlace,
                    restaurantShopName = session?.placeLabel ?: it.restaurantShopName
                )
            }
        }
    }

    suspend fun searchNearbyPOIs(): List<NearbyPOICandidate> {
        // Without an anchor, no nearby search runs.
        val anchor = environmentAnchor() ?: return emptyList()
        return nearbyPOISearchService.fetchNearbyPOIs(
            latitude = anchor.latitude,
            longitude = anchor.longitude
        )
    }

    suspend fun searchPOIs(query: String): List<NearbyPOICandidate> {
        // Text search still runs without an anchor and passes null coordinates.
        val anchor = environmentAnchor()
        return nearbyPOISearchService.searchPOIs(
            query = query,
            latitude = anchor?.latitude,
            longitude = anchor?.longitude
        )
    }

    fun saveDraftAndLeave(draftViewModel: SocialDraftViewModel, onLeave: () -> Unit) {
        // Guards against repeated leave taps. The flag is not cleared here, so later calls on this
        // instance return at once.
        if (leaveInProgress) return
        leaveInProgress = true
        viewModelScope.launch {
            // The finally block notifies and leaves even if persisting throws.
            try {
                persistDraft(draftViewModel)
            } finally {
                lifecycleBus.notifyChanged()
                onLeave()
            }
        }
    }

    fun clearEntryToast() {
        _state.update { it.copy(entryToast = null, entryToastDetail = null, entryToastAction = null) }
    }

}
