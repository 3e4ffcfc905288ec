package com.sysatra.feature.wishlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.wishlist.domain.WishlistCityEntry
import com.sysatra.feature.wishlist.domain.WishlistPendingRemoval
import com.sysatra.feature.wishlist.domain.WishlistPlaceSubmission
import com.sysatra.feature.wishlist.domain.coverIdsAfterMoveUp
import com.sysatra.feature.wishlist.domain.coverIdsAfterRemoval
import com.sysatra.feature.wishlist.domain.includingPlace
import com.sysatra.feature.wishlist.domain.validateWishlistPlace
import com.sysatra.feature.wishlist.domain.wishlistCitySubmission
import com.sysatra.feature.wishlist.domain.wishlistHidePlace
import com.sysatra.feature.wishlist.domain.wishlistRestorePlace
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WishlistDetailViewModel(
    internal val repository: SysaTraRepository,
    private val mutations: WishlistMutations,
) : ViewModel(), WishlistPhotoDeckSource {
    internal val _uiState = MutableStateFlow(WishlistDetailUiState())

    private var wishlistId: String? = null

    // Ids of newly added places whose details are still to be fetched.
    private val placesAwaitingFetch = mutableSetOf<String>()

    private var pendingRemoval: WishlistPendingRemoval? = null
    private val undoneRemovals = mutableSetOf<String>()

    private var removalToken: Long = 0

    fun addPlace(
        submission: WishlistPlaceSubmission,
        onAdded: () -> Unit,
        onFailed: (String) -> Unit,
    ) {
        // Does nothing until a wishlist id is known, and neither callback runs.
        val id = wishlistId ?: return
        validateWishlistPlace(submission)?.let { error ->
            _uiState.update { it.copy(placeError = error) }
            // The validation message goes to placeError; the callback gets an empty string.
            onFailed("")
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isMutating = true, actionError = null, placeError = null) }
            runCatching {
                mutations.addPlace(id, submission.toWriteRequest())
            }.onSuccess { added ->
                if (added.id.isNotBlank()) placesAwaitingFetch += added.id
                nextDetailFetch()
                _uiState.update { state ->
                    state.copy(
                        detail = state.detail?.includingPlace(added) ?: state.detail,
                        isRefreshing = false,
                        isMutating = false,
                        placeError = null,
                    )
                }
                onAdded()
                load(id)
            }.onFailure { throwable ->
                val quota = wishlistQuotaRecoveryOf(throwable)
                if (quota != null) {
                    // A quota failure is reported through quotaRecovery, so no message is passed
                    // on.
                    _uiState.update { it.copy(isMutating = false, actionError = null, quotaRecovery = quota) }
                    onFailed("")
                } else {
                    _uiState.update { it.copy(isMutating = false, actionError = null) }
                    onFailed(throwable.message.orEmpty())
                }
            }
        }
    }

    fun addCity(
        entry: WishlistCityEntry,
        onAdded: () -> Unit,
        onFailed: (String) -> Unit,
    ) = addPlace(wishlistCitySubmission(entry), onAdded, onFailed)

    fun reportUnlistedCity(
        cityName: String,
        onReported: () -> Unit,
        onFailed: (String) -> Unit,
    ) {
        val name = cityName.trim()
        // Blank names are dropped with no callback.
        if (name.isEmpty()) return
        viewModelScope.launch {
            runCatching {
                repository.recordWishlistCitySignal(name)
            }.onSuccess { onReported() }.onFailure { throwable ->
                onFailed(throwable.message.orEmpty())
            }
        }
    }

    // Hides `place` from the visible list and shows an undo notice for it.
    fun stageRemoval(place: WishlistPlaceDto) {
        val id = wishlistId ?: return
        val detail = _uiState.value.detail ?: return
        // Only one removal can be staged at a time, so a different place still staged is written
        // now rather than dropped. Re-staging the same place keeps the existing entry.
        pendingRemoval?.takeIf { it.place.id != place.id }?.let { previous ->
            pendingRemoval = null
            commitRemovalNow(id, previous)
        }
        val outcome = detail.places.wishlistHidePlace(place.id)
        // A null second element means the place was not found in the list, so nothing is staged or
        // shown.
        val staged = outcome.second ?: return
        pendingRemoval = staged
        // Staging again after an earlier undo clears that marker, otherwise the new commit would
        // be swallowed.
        undoneRemovals.remove(place.id)
        placesAwaitingFetch.remove(place.id)
        // Bumped on every staging, so each notice gets a distinct token even when the same place
        // is removed twice.
        removalToken += 1
        nextDetailFetch()
        val notice = WishlistRemovalNotice(
            token = removalToken,
            placeId = place.id,
            placeName = place.displayName,
        )
        _uiState.update {
            it.copy(
                detail = detail.copy(places = outcome.first),
                isLoading = false,
                isRefreshing = false,
                removalNotice = notice,
            )
        }
    }

    fun undoRemoval(placeId: String) {
        val staged = pendingRemoval ?: return
        // An undo for any place other than the staged one is ignored.
        if (staged.place.id != placeId) return
        pendingRemoval = null
        undoneRemovals += placeId
        _uiState.update { state ->
            val detail = state.detail ?: return@update state.copy(removalNotice = null)
            state.copy(
                detail = detail.copy(places = detail.places.wishlistRestorePlace(staged)),
                removalNotice = null,
            )
        }
    }

    fun commitRemoval(placeId: String) {
        // A commit that arrives after an undo for the same place is absorbed once here, so the
        // undone removal is never written; later commits for that id go through.
        if (placeId in undoneRemovals) {
            undoneRemovals.remove(placeId)
            return
        }
        val staged = pendingRemoval ?: return
        if (staged.place.id != placeId) return
        val id = wishlistId ?: return
        pendingRemoval = null
        _uiState.update { it.copy(removalNotice = null) }
        commitRemovalNow(id, staged)
    }

    /**
     * Commits whatever removal is staged, whatever its id, without waiting for its notice.
     */
    fun flushPendingRemoval() {
        val staged = pendingRemoval ?: return
        val id = wishlistId ?: return
        pendingRemoval = null
        _uiState.update { it.copy(removalNotice = null) }
        commitRemovalNow(id, staged)
    }

    // MARK: - Covers

    fun removeCover(coverId: String) = replaceCovers(
        _uiState.value.covers.map { it.id }.coverIdsAfterRemoval(coverId),
    )

    fun moveCoverUp(index: Int) = replaceCovers(
        _uiState.value.covers.map { it.id }.coverIdsAfterMoveUp(index),
    )

} // End of WishlistDetailViewModel
