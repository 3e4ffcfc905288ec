/*
 * Drives a paged browse list of wishlists: it fetches 30-item pages from the repository, ranks
 * them, and publishes the visible subset as a single UI state flow. Two lists are kept.
 * `unfiltered` holds the keyword-less results, and `shelf` holds whatever the current keyword
 * produced. A `generation` counter is captured by every coroutine, and any result from an older
 * generation is dropped. `present()` is the one place that turns the active list, the blocked ids
 * and the query into displayed items. `enrich()` later re-ranks pages using hit counts derived
 * from local photo stills and place coordinates.
 */
package com.sysatra.feature.wishlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.model.WishlistSummaryDto
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.wishlist.domain.WishlistDiscoverPaging
import com.sysatra.feature.wishlist.domain.WishlistHitCounts
import com.sysatra.feature.wishlist.domain.WishlistScorePlace
import com.sysatra.feature.wishlist.domain.wishlistClosedAround
import com.sysatra.feature.wishlist.domain.wishlistCopyWasTruncated
import com.sysatra.feature.wishlist.domain.wishlistDiscoverCanLoadMore
import com.sysatra.feature.wishlist.domain.wishlistDiscoverCoordinateCandidateIds
import com.sysatra.feature.wishlist.domain.wishlistDiscoverIsEmptyBecauseBlocked
import com.sysatra.feature.wishlist.domain.wishlistDiscoverLocalFilterActive
import com.sysatra.feature.wishlist.domain.wishlistDiscoverMerge
import com.sysatra.feature.wishlist.domain.wishlistDiscoverNextOffset
import com.sysatra.feature.wishlist.domain.wishlistDiscoverRank
import com.sysatra.feature.wishlist.domain.wishlistDiscoverServerKeyword
import com.sysatra.feature.wishlist.domain.wishlistDiscoverShouldAutoLoadMore
import com.sysatra.feature.wishlist.domain.wishlistDiscoverShowsLoadMore
import com.sysatra.feature.wishlist.domain.wishlistDiscoverVisible
import com.sysatra.feature.wishlist.domain.wishlistFootprintCells
import com.sysatra.feature.wishlist.domain.wishlistHitCounts
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Discover: a query without a server keyword shows the full browse shelf; a server keyword is server-filtered. */
@HiltViewModel
class WishlistDiscoverViewModel @Inject constructor(
    private val repository: SysaTraRepository,
    private val footprint: WishlistLocalFootprint,
    private val photoLinks: WishlistPhotoLinks,
    private val autoBind: WishlistPhotoAutoBindRunner,
    private val placeCoords: WishlistPlaceCoordsCache,
    internal val notInterested: WishlistNotInterestedStore,
    internal val mutations: WishlistMutations,
    changes: WishlistChanges,
) : ViewModel() {
    /**
     * Most callers go through `update`, so fields written by one path (loading, notice, error)
     * survive another path's `present()`, which rewrites only items, paging flags, category and
     * query.
     */
    private val _uiState = MutableStateFlow(WishlistDiscoverUiState())
    val uiState: StateFlow<WishlistDiscoverUiState> = _uiState.asStateFlow()

    /**
     * When the last load had no keyword, `shelf` is set to the same list as `unfiltered`; a
     * keyword load replaces only `shelf`, leaving `unfiltered` intact for reuse when the keyword
     * is cleared.
     */
    internal var shelf: List<WishlistSummaryDto> = emptyList()
    internal var unfiltered: List<WishlistSummaryDto> = emptyList()
    private var shelfPaging = WishlistDiscoverPaging()
    private var unfilteredPaging = WishlistDiscoverPaging()
    /**
     * Set true only after a successful keyword-less reload, and reset by `selectCategory`;
     * `onQuery` relies on it to skip the network when returning to browse.
     */
    private var hasUnfiltered: Boolean = false
    /**
     * Grows by map addition in `enrich`, so a newer count for the same id replaces the old one;
     * ranking at every later load reuses it.
     */
    private var hits: Map<String, WishlistHitCounts> = emptyMap()
    internal var blocked: Set<String> = emptySet()
    private var query: String = ""
    private var category: String = ""
    /**
     * Records which keyword and category `shelf` currently reflects, so `onQuery` can tell whether
     * a reload is needed.
     */
    private var loadedKeyword: String? = null
    private var loadedCategory: String = ""
    /**
     * Incremented by each `reload`. Example: reload 3 is in flight, the user types, and reload 4
     * starts; when response 3 arrives, 3 != 4, so it is discarded rather than overwriting newer
     * results.
     */
    internal var generation: Int = 0
    /**
     * Keeps at most one `loadMore` running; it is also mirrored into the UI state by `present()`.
     */
    private var loadingMore: Boolean = false
    /**
     * Only the debounced query reload; cancelled on each new keystroke, category change and pull
     * refresh.
     */
    private var queryJob: Job? = null

    val notInterestedUndo = notInterested.pendingUndo

    init {
        reload(fromPull = false)
        viewModelScope.launch {
            // `drop(1)` skips the first emission, so the ids are re-read only on later revisions;
            // the initial blocked set is read by `reload` itself.
            notInterested.revision
                .drop(1)
                .collect {
                    blocked = notInterested.wishlistIds()
                    present()
                }
        }
        viewModelScope.launch {
            changes.follow.collect { event ->
                fun patch(items: List<WishlistSummaryDto>) =
                    items.map {
                        // Both lists are patched because either may be the active one; the count
                        // moves by one relative to the item's current value.
                        if (it.id == event.wishlistId) {
                            it.copy(
                                isFollowing = event.isFollowing,
                                followCount = if (event.isFollowing) it.followCount + 1 else it.followCount - 1,
                            )
                        } else {
                            it
                        }
                    }
                shelf = patch(shelf)
                unfiltered = patch(unfiltered)
                present()
            }
        }
    }

    /**
     * Presents first so the local filter applies instantly, then decides whether the server must
     * be queried again.
     */
    fun onQuery(value: String) {
        query = value
        present()
        queryJob?.cancel()
        val nextKeyword = wishlistDiscoverServerKeyword(query)
        // The current data is reused only if the category is unchanged and either the new keyword
        // is null with a browse load already held, or it matches the loaded keyword and `shelf`
        // has items.
        val keepShelf = loadedCategory == category && (
            (nextKeyword == null && hasUnfiltered) ||
                (nextKeyword != null && nextKeyword == loadedKeyword && shelf.isNotEmpty())
            )
        if (keepShelf) {
            // Even with no reload, a narrower local filter may leave few visible items, so
            // auto-paging is given a chance to fetch more.
            viewModelScope.launch { autoLoad(generation) }
            return
        }
        queryJob = viewModelScope.launch {
            // 300 ms debounce: each keystroke cancels the previous job, so only a query left
            // untouched for 300 ms triggers a reload.
            delay(300)
            reload(fromPull = false)
        }
    }

    /**
     * Everything loaded belongs to the old category, so lists and paging are cleared before
     * reloading; `loading = true` shows a spinner instead of an empty list.
     */
    fun selectCategory(wire: String) {
        if (wire == category) return
        queryJob?.cancel()
        category = wire
        hasUnfiltered = false
        loadedKeyword = null
        shelf = emptyList()
        unfiltered = emptyList()
        shelfPaging = WishlistDiscoverPaging()
        unfilteredPaging = WishlistDiscoverPaging()
        _uiState.update {
            it.copy(
                items = emptyList(),
                category = wire,
                loading = true,
            )
        }
        present()
        reload(fromPull = false)
    }

    fun pullRefresh() {
        queryJob?.cancel()
        reload(fromPull = true)
    }

    fun onTail() {
        // Ignores tail events during a first load or another page fetch, and when paging reports
        // nothing left.
        if (_uiState.value.loading || loadingMore) return
        if (!wishlistDiscoverCanLoadMore(activePaging())) return
        viewModelScope.launch { loadMore(generation) }
    }

    /**
     * The lists are not changed here; item state follows only what the `changes.follow` collector
     * in `init` applies.
     */
    fun toggleFollow(item: WishlistSummaryDto) {
        viewModelScope.launch {
            try {
                if (item.isFollowing) {
                    mutations.unfollow(item.id)
                } else {
                    mutations.follow(item.id)
                }
            } catch (t: Throwable) {
                presentFailure(t)
            }
        }
    }

    fun copy(item: WishlistSummaryDto) {
        viewModelScope.launch {
            runCatching { mutations.copy(item.id) }
                .onSuccess { dto ->
                    val truncated = wishlistCopyWasTruncated(dto.cloneTruncated, dto.sourcePlaceCount, dto.copiedPlaceCount)
                    // Truncated counts fall back to 0 when the response omits them.
                    _uiState.update {
                        it.copy(
                            notice = if (truncated) {
                                WishlistDiscoverNotice.Truncated(
                                    copied = dto.copiedPlaceCount ?: 0,
                                    source = dto.sourcePlaceCount ?: 0,
                                )
                            } else {
                                WishlistDiscoverNotice.Copied
                            },
                        )
                    }
                }
                .onFailure { presentFailure(it) }
        }
    }

    fun markNotInterested(item: WishlistSummaryDto) {
        viewModelScope.launch {
            val result = runCatching { notInterested.block(item.id, item.name) }
            // A true result needs nothing more from this method.
            if (result.getOrNull() == true) return@launch
            // The block may still have landed even when the call failed or reported false.
            val stored = item.id in notInterested.wishlistIds()
            // The failure notice is shown only when the id really is absent or the call threw; for
            // example, a false result with the id present in the store shows nothing.
            if (result.isFailure || !stored) {
                _uiState.update { it.copy(notice = WishlistDiscoverNotice.NotInterestedFailed) }
            }
        }
    }

    fun undoNotInterested(block: WishlistNotInterestedBlock) {
        viewModelScope.launch { notInterested.unblock(block.wishlistId) }
    }

    fun settleNotInterestedUndo(block: WishlistNotInterestedBlock) {
        notInterested.consumePendingUndo(block)
    }

    fun clearError() { _uiState.update { it.copy(errorMessage = null) } }
    fun clearNotice() { _uiState.update { it.copy(notice = null) } }
    fun clearQuota() { _uiState.update { it.copy(quota = null) } }

    private fun reload(fromPull: Boolean) {
        // Bumping first invalidates any in-flight `loadMore`, `enrich` or `autoLoad` from the
        // previous generation.
        val gen = ++generation
        val keyword = wishlistDiscoverServerKeyword(query)
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    loading = it.items.isEmpty() && !fromPull,
                    loadingMore = false,
                    refreshing = fromPull,
                    errorMessage = if (fromPull) null else it.errorMessage,
                )
            }
            val response = try {
                repository.discoverWishlists(
                    query = keyword,
                    category = category.takeIf { it.isNotBlank() },
                    limit = 30,
                    offset = 0,
                )
            } catch (t: Throwable) {
                // Rethrown so coroutine cancellation still propagates instead of being shown as an
                // error.
                if (t is CancellationException) throw t
                if (gen != generation) return@launch
                // If items are already on screen, a non-pull failure keeps them and leaves the
                // existing error message unchanged.
                val showError = fromPull || shelf.isEmpty()
                _uiState.update {
                    it.copy(
                        loading = false,
                        refreshing = false,
                        errorMessage = if (showError) (t.message ?: "") else it.errorMessage,
                    )
                }
                return@launch
            }
            if (gen != generation) return@launch
            // Blocked ids are refreshed on every successful load, since `present()` filters with
            // them.
            blocked = notInterested.wishlistIds()
            val ranked = wishlistDiscoverRank(response.items, hits)
            val paging = WishlistDiscoverPaging(
                loadedCount = response.items.size,
                totalCount = response.total,
                pageCount = if (response.items.isEmpty() && response.total == 0) 0 else 1,
            )
            if (keyword == null) {
                unfiltered = ranked
                unfilteredPaging = paging
                shelf = unfiltered
                shelfPaging = unfilteredPaging
                hasUnfiltered = true
            } else {
                shelf = ranked
                shelfPaging = paging
            }
            loadedKeyword = keyword
            loadedCategory = category
            _uiState.update { it.copy(loading = false, refreshing = false) }
            present()
            // Enrichment runs after the first present so items appear before hit counts are
            // computed; auto-paging then starts only if the generation is still current.
            enrich(response.items, gen, keyword)
            if (gen != generation) return@launch
            autoLoad(gen)
        }
    }

    /**
     * Returns true only when the loaded count grew, which is what stops `autoLoad` from spinning.
     */
    private suspend fun loadMore(gen: Int): Boolean {
        if (gen != generation || loadingMore) return false
        val paging = activePaging()
        if (!wishlistDiscoverCanLoadMore(paging)) return false
        loadingMore = true
        present()
        val keyword = wishlistDiscoverServerKeyword(query)
        val before = paging.loadedCount
        try {
            val response = repository.discoverWishlists(
                query = keyword,
                category = category.takeIf { it.isNotBlank() },
                limit = 30,
                offset = wishlistDiscoverNextOffset(paging),
            )
            if (gen != generation) return false
            val ranked = wishlistDiscoverRank(response.items, hits)
            // `loadedCount` adds the raw response size even if merging drops duplicate ids, so the
            // next offset advances by what the server returned.
            val nextPaging = paging.copy(
                loadedCount = paging.loadedCount + response.items.size,
                totalCount = response.total,
                pageCount = paging.pageCount + 1,
            )
            if (keyword == null) {
                unfiltered = wishlistDiscoverMerge(unfiltered, ranked) { it.id }
                unfilteredPaging = nextPaging
                shelf = unfiltered
                shelfPaging = nextPaging
                loadedKeyword = null
            } else {
                shelf = wishlistDiscoverMerge(shelf, ranked) { it.id }
                shelfPaging = nextPaging
            }
            present()
            enrich(response.items, gen, keyword)
            // Example: 30 loaded and the response has 0 items, so 30 != 30 is false and
            // auto-paging stops.
            return nextPaging.loadedCount != before
        } catch (t: Throwable) {
            // Other failures are swallowed and end in `return false`; no error is shown for a page
            // fetch.
            if (t is CancellationException) throw t
        } finally {
            // Runs on success, failure and cancellation alike, so the flag is never left set; a
            // stale generation skips the present.
            loadingMore = false
            if (gen == generation) present()
        }
        return false
    }

    internal suspend fun autoLoad(gen: Int) {
        // The loop ends on a generation change, when `shouldAutoLoad` says no, or when a fetch
        // adds nothing, so empty pages cannot loop forever.
        while (gen == generation && shouldAutoLoad()) {
            val before = activePaging().loadedCount
            val loaded = loadMore(gen)
            if (!loaded || activePaging().loadedCount == before) break
        }
    }

    private suspend fun enrich(
        pageItems: List<WishlistSummaryDto>,
        gen: Int,
        keyword: String?,
    ) {
        // Footprint, coordinate and photo-signal work runs on the IO dispatcher; the returned map
        // is applied back on the calling context.
        val patch = withContext(Dispatchers.IO) {
            val stills = footprint.stills()
            // With no stills there is nothing to score, so the page keeps its current ranking.
            if (stills.isEmpty()) return@withContext emptyMap<String, WishlistHitCounts>()
            val cells = wishlistFootprintCells(stills)
            val footprintCells = wishlistClosedAround(cells)
            val candidateIds = wishlistDiscoverCoordinateCandidateIds(pageItems, footprintCells)
            if (candidateIds.isEmpty()) return@withContext emptyMap<String, WishlistHitCounts>()
            // A failed coordinate lookup still scores every page item, just with no places.
            val places = try {
                loadDiscoverPlaces(candidateIds)
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                emptyMap()
            }
            val signals = photoLinks.signals(stills)
            val map = LinkedHashMap<String, WishlistHitCounts>()
            // Every page item gets an entry, including non-candidates, which score with an empty
            // place list.
            for (item in pageItems) {
                map[item.id] = wishlistHitCounts(
                    places = places[item.id].orEmpty(),
                    listCategory = item.category,
                    stills = stills,
                    signals = signals,
                )
            }
            map
        }
        if (gen != generation || patch.isEmpty()) return
        hits = hits + patch
        val ranked = wishlistDiscoverRank(pageItems, hits)
        if (keyword == null) {
            // After a single page the list is exactly this page, so the re-ranked page replaces
            // it; with more pages, the re-ranked page is merged into the existing list by id.
            unfiltered = if (unfilteredPaging.pageCount <= 1) {
                ranked
            } else {
                wishlistDiscoverMerge(unfiltered, ranked) { it.id }
            }
            shelf = unfiltered
        } else {
            shelf = if (shelfPaging.pageCount <= 1) {
                ranked
            } else {
                wishlistDiscoverMerge(shelf, ranked) { it.id }
            }
        }
        present()
    }

    private suspend fun loadDiscoverPlaces(ids: List<String>): Map<String, List<WishlistScorePlace>> {
        val raw = placeCoords.load(ids)
        val fetched = raw.values.flatten()
        if (fetched.isNotEmpty()) {
            // Launched separately so the place load returns without waiting; any failure other
            // than cancellation is discarded.
            viewModelScope.launch {
                val promote = runCatching { autoBind.promoteSnapshots(fetched) }
                (promote.exceptionOrNull() as? CancellationException)?.let { throw it }
            }
        }
        return raw.mapValues { (_, places) -> places.map { it.toScorePlace() } }
    }

    /**
     * With no server keyword the browse list is the active one; otherwise the keyword shelf is.
     */
    private fun activePaging(): WishlistDiscoverPaging =
        if (wishlistDiscoverServerKeyword(query) == null) unfilteredPaging else shelfPaging

    private fun activeShelf(): List<WishlistSummaryDto> =
        if (wishlistDiscoverServerKeyword(query) == null) unfiltered else shelf

    private fun shouldAutoLoad(): Boolean {
        val raw = activeShelf()
        // Removing only blocked ids lets the size comparison show whether blocking alone emptied
        // the list, apart from the query filter.
        val rawAfterBlocks = if (blocked.isEmpty()) raw else raw.filter { it.id !in blocked }
        val filtered = wishlistDiscoverVisible(raw, blocked, query)
        return wishlistDiscoverShouldAutoLoadMore(
            localFilterActive = wishlistDiscoverLocalFilterActive(query),
            visibleCount = filtered.size,
            isEmptyBecauseBlocked = wishlistDiscoverIsEmptyBecauseBlocked(raw.size, rawAfterBlocks.size),
            canLoadMore = wishlistDiscoverCanLoadMore(activePaging()),
        )
    }

    /**
     * Recomputes the displayed items and load-more flags from the active list, the blocked ids and
     * the query; `loading` comes from the current state rather than being set here.
     */
    internal fun present() {
        val raw = activeShelf()
        val rawAfterBlocks = if (blocked.isEmpty()) raw else raw.filter { it.id !in blocked }
        val filtered = wishlistDiscoverVisible(raw, blocked, query)
        val canLoadMore = wishlistDiscoverCanLoadMore(activePaging())
        val emptyBlocked = wishlistDiscoverIsEmptyBecauseBlocked(raw.size, rawAfterBlocks.size)
        _uiState.update {
            it.copy(
                items = filtered,
                hits = hits,
                loadingMore = loadingMore,
                showsLoadMore = wishlistDiscoverShowsLoadMore(
                    displayedCount = filtered.size,
                    isEmptyBecauseBlocked = emptyBlocked,
                    isLoading = it.loading,
                    isLoadingMore = loadingMore,
                    canLoadMore = canLoadMore,
                ),
                emptyBecauseBlocked = emptyBlocked && filtered.isEmpty(),
                hasBlocked = blocked.isNotEmpty(),
                category = category,
                query = query,
            )
        }
    }

    internal fun presentFailure(error: Throwable) {
        // A quota recovery takes precedence and clears any error message; cancellations are
        // ignored entirely.
        if (error is CancellationException) return
        val quota = wishlistQuotaRecoveryOf(error)
        _uiState.update {
            if (quota != null) {
                it.copy(quota = quota, errorMessage = null)
            } else {
                it.copy(errorMessage = error.message ?: "")
            }
        }
    }
}
