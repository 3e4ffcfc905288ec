package com.sysatra.feature.wishlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.model.WishlistRoutePointDto
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.wishlist.domain.wishlistAiDraftCanCreate
import com.sysatra.feature.wishlist.domain.wishlistAiDraftMapStops
import com.sysatra.feature.wishlist.domain.validateWishlistDraft
import com.sysatra.feature.wishlist.domain.wishlistFootprintMapStops
import com.sysatra.feature.wishlist.domain.wishlistFootprintOrdinals
import com.sysatra.feature.wishlist.domain.wishlistFootprintRouteLegs
import com.sysatra.feature.wishlist.domain.wishlistFootprintStraightLegs
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WishlistFromFootprintViewModel(
    private val repository: SysaTraRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(WishlistFromFootprintUiState())

    private var routeJob: Job? = null
    private var routeToken: Int = 0
    private var createJob: Job? = null
    private var createGeneration: Int = 0

    fun createFromDraft(needPlaceMessage: String) {
        val current = _uiState.value
        // Blocks double submits and creating while a draft is still generating.
        if (current.saving || current.generatingDraft) return
        val title = current.draft.title.trim()
        val intro = current.draft.intro.trim()
        val stops = current.draft.stops
        if (!wishlistAiDraftCanCreate(title, stops.size)) return
        validateWishlistDraft(title, intro, current.categoryWire)?.let { validationError ->
            _uiState.update { it.copy(draftValidationError = validationError, routeSelectionError = null) }
            return
        }
        // Captured before launch so toggling the route during the save doesn't change the request.
        val submitRoute = current.routeEnabled
        // isActive holds only while saving and createGeneration still equals this captured value.
        val generation = createGeneration
        _uiState.update {
            it.copy(saving = true, error = null, draftValidationError = null, routeSelectionError = null)
        }
        createJob = viewModelScope.launch {
            createWishlistFromDraft(
                repository = repository,
                title = title,
                intro = intro,
                current = current,
                submitRoute = submitRoute,
                stops = stops,
                needPlaceMessage = needPlaceMessage,
                generation = generation,
                isActive = { state, gen -> state.saving && createGeneration == gen },
                update = { transform -> _uiState.update(transform) },
            )
        }
    }

    private fun refreshDraftRoute() {
        val draftStops = wishlistAiDraftMapStops(_uiState.value.draft.stops)
        val straight = wishlistFootprintStraightLegs(draftStops)
        _uiState.update {
            // Route legs apply only while the AI preview step is showing.
            if (it.step == WishlistFootprintStep.AiPreview) {
                it.copy(routeLegs = straight)
            } else {
                it
            }
        }
        routeJob?.cancel()
        // Fewer than two stops need no routed preview. The straight legs are already set and the
        // old job is cancelled.
        if (draftStops.size < 2) return
        val token = ++routeToken
        routeJob = viewModelScope.launch {
            val legs = try {
                val preview = repository.previewWishlistRoute(
                    draftStops.map { stop ->
                        WishlistRoutePointDto(stop.latitude, stop.longitude)
                    },
                )
                // With no usable legs from the preview, keep the straight-line legs.
                wishlistFootprintRouteLegs(draftStops, preview.legs).ifEmpty { straight }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                straight
            }
            // A newer refresh has bumped routeToken, so this result is stale. Cancellation alone
            // can't stop it, because the state update below has no suspension point.
            if (token != routeToken) return@launch
            _uiState.update {
                if (it.step == WishlistFootprintStep.AiPreview) {
                    it.copy(routeLegs = legs)
                } else it
            }
        }
    }
    /**
     * An empty draft is never marked stale.
     */
    private fun WishlistFromFootprintUiState.notingDraftStale(): WishlistFromFootprintUiState =
        if (draft.stops.isEmpty()) this else copy(draftStale = true)

    private fun refreshRoute() {
        val current = _uiState.value
        val exclude = routeClusters(current)
        val ordinals = wishlistFootprintOrdinals(exclude)
        val mapStops = wishlistFootprintMapStops(
            exclude,
            current.confirmed,
            current.ignored,
            ordinals,
        )
        val straight = wishlistFootprintStraightLegs(mapStops)
        // Straight legs show at once while the routed preview loads.
        _uiState.update { it.copy(routeLegs = straight) }
        routeJob?.cancel()
        if (mapStops.size < 2) return
        val token = ++routeToken
        routeJob = viewModelScope.launch {
            val legs = try {
                val preview = repository.previewWishlistRoute(
                    mapStops.map { stop -> WishlistRoutePointDto(stop.latitude, stop.longitude) },
                )
                wishlistFootprintRouteLegs(mapStops, preview.legs).ifEmpty { straight }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                straight
            }
            // Drop results from a superseded refresh, since a finished request can still reach
            // this line after cancel().
            if (token != routeToken) return@launch
            _uiState.update { it.copy(routeLegs = legs) }
        }
    }
}
