package com.sysatra.feature.wishlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.feature.wishlist.domain.validateWishlistDraft
import com.sysatra.feature.wishlist.domain.wishlistFootprintConfirmedPlaces
import com.sysatra.feature.wishlist.domain.wishlistFootprintPlacesStillNeeded
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Creates a wishlist from footprint places; the created id and added place ids survive a failed
 * run, so a retry resumes instead of duplicating.
 */
class WishlistFromFootprintViewModel
constructor(
    private val mutations: WishlistMutations,
) : ViewModel() {

    private val _uiState = MutableStateFlow(WishlistFromFootprintUiState())

    /** source key -> id of the place added to the wishlist */
    private val addedPlaceIds = LinkedHashMap<String, String>()
    private var prepareJob: Job? = null

    private var createJob: Job? = null
    private var createGeneration = 0
    private var createdWishlistId: String? = null

    /**
     * Checks the draft, then creates the wishlist (once) and adds the confirmed
     * footprint places that are still missing from it.
     */
    fun createList(needPlaceMessage: String) {
        val current = _uiState.value
        // Ignores repeat taps while a run is in progress.
        if (current.saving) return
        val name = current.metaName.trim()
        // A blank name returns silently and sets no error.
        if (name.isEmpty()) return
        val intro = current.metaIntro.trim()
        val category = current.categoryWire
        val routeOn = current.routeEnabled
        val nameError = validateWishlistDraft(name, intro, category)
        if (nameError != null) {
            _uiState.update { it.copy(metaNameError = nameError) }
            return
        }
        // Any later change to createGeneration makes this run stop without touching state.
        val gen = createGeneration
        _uiState.update {
            it.copy(
                saving = true,
                metaNameError = null,
                errorMessage = null,
                quotaRecovery = null,
            )
        }
        createJob = viewModelScope.launch {
            try {
                // Waits for preparation so the snapshot holds its clusters and confirmed and
                // ignored sets.
                prepareJob?.join()
                if (gen != createGeneration) return@launch
                val snapshot = _uiState.value
                val clusters = routeClusters(snapshot)
                val places =
                    wishlistFootprintConfirmedPlaces(clusters, snapshot.confirmed, snapshot.ignored)
                if (gen != createGeneration) return@launch
                if (places.isEmpty()) {
                    _uiState.update {
                        it.copy(saving = false, errorMessage = needPlaceMessage)
                    }
                    return@launch
                }
                // Reuses a list made by an earlier failed run instead of creating a second one.
                var wishlistId = createdWishlistId
                if (wishlistId == null) {
                    val wishlist =
                        mutations.create(
                            wishlistWriteRequest(name, intro, category, routeOn),
                        )
                    wishlistId = wishlist.id
                    createdWishlistId = wishlistId
                }
                for (place in wishlistFootprintPlacesStillNeeded(places, addedPlaceIds.keys)) {
                    if (gen != createGeneration) return@launch
                    val added = mutations.addPlace(wishlistId, place.toWriteRequest())
                    if (gen != createGeneration) return@launch
                    // Recorded only after addPlace succeeds, so a failure mid-loop keeps earlier
                    // places for the retry.
                    addedPlaceIds[place.sourceKey] = added.id
                }
                val orderedIds = places.mapNotNull { addedPlaceIds[it.sourceKey] }
                // A place with no recorded id leaves the list incomplete, so saving fails.
                if (orderedIds.size != places.size) {
                    _uiState.update {
                        it.copy(saving = false, errorMessage = needPlaceMessage)
                    }
                    return@launch
                }
                // 路线模式下保存顺序
                if (routeOn && orderedIds.size > 1) {
                    // Ids follow the order of places.
                    mutations.reorderPlaces(wishlistId, orderedIds)
                }
                if (gen != createGeneration) return@launch
                _uiState.update {
                    it.copy(saving = false, createdWishlistId = wishlistId)
                }
            } catch (cause: CancellationException) {
                // Rethrown so cancellation ends the coroutine instead of showing as an error.
                throw cause
            } catch (cause: Exception) {
                if (gen != createGeneration) return@launch
                val quota = wishlistQuotaRecoveryOf(cause)
                _uiState.update {
                    if (quota != null) {
                        // A quota failure shows recovery instead of a message.
                        it.copy(saving = false, quotaRecovery = quota, errorMessage = null)
                    } else {
                        it.copy(saving = false, errorMessage = cause.message.orEmpty())
                    }
                }
            }
        }
    }
}
