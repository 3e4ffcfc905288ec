package com.sysatra.feature.wishlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.model.WishlistDetailDto
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.wishlist.domain.WishlistPendingRemoval
import com.sysatra.feature.wishlist.domain.includingPlace
import com.sysatra.feature.wishlist.domain.wishlistHidePlace
import com.sysatra.feature.wishlist.domain.wishlistRestorePlace
import com.sysatra.feature.wishlist.domain.wishlistRouteFingerprint
import com.sysatra.feature.wishlist.domain.wishlistServerNotice
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class WishlistDetailViewModel : ViewModel(), WishlistPhotoDeckSource {

    private val _uiState = MutableStateFlow(WishlistDetailUiState())
    private lateinit var repository: SysaTraRepository
    private lateinit var mutations: WishlistMutations
    private var pendingRemoval: WishlistPendingRemoval? = null

    private lateinit var tracker: WishlistVisitTracker
    private lateinit var manualVisits: WishlistManualVisitStore
    private var visitEpoch = 0

    private var detailFetchEpoch = 0

    /** Place ids whose removal is being committed; a second commit for the same place is skipped. */
    private val removalCommits = mutableSetOf<String>()
    private lateinit var removalCommitsScope: WishlistRemovalCommitScope

    /**
     * Ids of places known locally that a fetched detail may not contain yet.
     * [keepingAwaitedPlaces] carries each one forward from the previous detail until a
     * fetched place list contains it.
     */
    private val placesAwaitingFetch = linkedSetOf<String>()

    /**
     * Carries every awaited place that [current] lacks over from [previous], the detail
     * shown before this update. Awaited places that [current] already contains are
     * dropped from [placesAwaitingFetch].
     */
    private fun keepingAwaitedPlaces(
        current: WishlistDetailDto,
        previous: WishlistDetailDto?,
    ): WishlistDetailDto {
        if (previous == null || previous.id != current.id) {
            // Whatever was awaited belonged to another wishlist (or nothing was shown).
            placesAwaitingFetch.clear()
            return current
        }
        if (placesAwaitingFetch.isEmpty()) return current
        var result = current
        val resolved = mutableListOf<String>()
        for (placeId in placesAwaitingFetch) {
            // Resolved ids are collected and removed after the loop, because removing from the set
            // while iterating it would throw ConcurrentModificationException.
            if (current.places.any { it.id == placeId }) {
                resolved += placeId
                continue
            }
            // If the previous detail lacks the place too, nothing is carried, but the id stays
            // awaited.
            val carried = previous.places.firstOrNull { it.id == placeId } ?: continue
            result = includingPlace(result, carried)
        }
        if (resolved.isNotEmpty()) placesAwaitingFetch.removeAll(resolved.toSet())
        return result
    }

    private fun nextDetailFetch(): Int {
        detailFetchEpoch += 1
        return detailFetchEpoch
    }

    private fun detailFetchIsCurrent(epoch: Int): Boolean = epoch == detailFetchEpoch

    /**
     * Hides the place of a pending (optimistic, not yet committed) removal from a
     * server detail before it is shown.
     */
    private fun presented(detail: WishlistDetailDto): WishlistDetailDto {
        val pending = pendingRemoval ?: return detail
        val (places) = wishlistHidePlace(detail.places, pending.place.id)
        return detail.copy(places = places)
    }

    /**
     * Whether [expected] matches the route fingerprint of the detail now on screen,
     * with any pending removal restored.
     */
    private fun routeFingerprintMatches(expected: String): Boolean {
        val detail = _uiState.value.detail ?: return false
        // The pending place is restored so the fingerprint covers the full list; a missing route
        // kind counts as an empty string.
        val presentedPlaces = pendingRemoval?.let { wishlistRestorePlace(detail.places, it) } ?: detail.places
        return wishlistRouteFingerprint(presentedPlaces, detail.routeKind ?: "") == expected
    }

    private fun commitRemovalNow(wishlistId: String, pending: WishlistPendingRemoval) {
        // A place id stays in the set after a successful commit, so that place is never committed
        // twice; it is removed again only on failure or cancellation, which lets a later commit
        // retry.
        if (!removalCommits.add(pending.place.id)) return
        // The epoch is taken before launching, so any detail fetch started afterwards makes this
        // commit's refresh stale and it is not applied.
        val fetchEpoch = nextDetailFetch()
        removalCommitsScope.launch {
            val commitError = try {
                mutations.removePlace(wishlistId, pending.place.id)
                null
            } catch (cancelled: CancellationException) {
                // The id is released and the cancellation rethrown, so cancelling the scope still
                // propagates instead of being reported as a commit error.
                removalCommits -= pending.place.id
                throw cancelled
            } catch (exception: Exception) {
                exception.also { removalCommits -= pending.place.id }
            }
            // The wishlist is reloaded whether or not the removal succeeded; the result
            // is applied only while no newer detail fetch has started.
            val refresh = runCatching { repository.getMyWishlist(wishlistId) }
            if (refresh.isSuccess && detailFetchIsCurrent(fetchEpoch)) {
                val detail = refresh.getOrThrow()
                manualVisits.load()
                // The pending removal is hidden first, then awaited places are carried over from
                // the detail currently shown.
                val presentedDetail = keepingAwaitedPlaces(presented(detail), _uiState.value.detail)
                _uiState.update {
                    it.copy(
                        detail = presentedDetail,
                        isLoading = false,
                        isRefreshing = false,
                        errorMessage = commitError?.message,
                    )
                }
                publishVisits(presentedDetail)
                refreshLocalVisits()
                // Route and moderation receive the unfiltered server detail, not the presented
                // one.
                refreshRoute(detail)
                watchModeration(detail)
            }
            val cause = refresh.exceptionOrNull()
            // Runs whatever the fetch epoch, and a refresh failure is shown only when the commit
            // itself succeeded, so a commit error is never replaced by a refresh error.
            if (cause != null && commitError == null) _uiState.update { it.copy(errorMessage = cause.message) }
        }
    }

    private fun reportFailure(error: Throwable) {
        wishlistQuotaRecoveryOf(error)?.let { recovery ->
            // A quota recovery replaces whatever else the surface was showing rather than
            // stacking a second, independent message on top of it.
            _uiState.update {
                it.copy(
                    isBusy = false,
                    errorMessage = null,
                    notice = null,
                    quotaRecovery = recovery,
                )
            }
            return
        }
        val serverError = (error as? ApiException)?.payload?.error
        val notice = wishlistServerNotice(serverError)
        _uiState.update {
            it.copy(
                isBusy = false,
                errorMessage = if (notice == null) error.message else null,
                notice = notice,
            )
        }
    }

    /**
     * Scores the visits of [detail] off the main thread and publishes the result,
     * unless a newer run started meanwhile or another wishlist is now on screen.
     */
    private suspend fun publishVisits(detail: WishlistDetailDto) {
        // The epoch is bumped before suspending, so a run started later supersedes this one even
        // if it finishes first.
        val epoch = ++visitEpoch
        // The inputs are captured on the calling thread; only the scoring runs off-main.
        val stills = tracker.stills
        val signals = tracker.signals
        val manual = manualVisits.currentKeys().toSet()
        val scored = withContext(Dispatchers.Default) {
            scoredVisits(detail, stills, signals, manual)
        }
        // Checked after scoring because the suspension lets another run or another wishlist take
        // over meanwhile.
        if (epoch != visitEpoch || _uiState.value.detail?.id != detail.id) return
        val (lights, anchorNote) = scored
        val still = tracker.anchor()
        _uiState.update {
            it.copy(
                visitsByPlaceId = lights.byPlaceId,
                visitedCount = lights.visitedCount,
                visitsLoaded = true,
                anchorNote = anchorNote,
                latitude = still?.latitude,
                longitude = still?.longitude,
            )
        }
    }

    private fun refreshLocalVisits() {
        viewModelScope.launch {
            val detail = _uiState.value.detail
            tracker.refresh(detail)
            // The tracker is refreshed even without a detail, but visits are published only when
            // one exists.
            detail?.let { publishVisits(it) }
        }
    }

}
