/*
 * Drives the wishlist home tab. It loads the user's own lists, followed lists and a public
 * discover pool, scores them against the user's GPS-tagged photo stills, and publishes a
 * recommendation shelf and per-list hit counts through one state flow. Each reload takes a fresh
 * shelfGeneration value and publishes only while that value is still current, so a later reload
 * silently supersedes an earlier one. reloadInFlight and tailBusy keep event-driven rescoring and
 * shelf paging from overlapping a reload. presentShelf is the shared sink for refresh, change
 * events, screen visibility and block updates, while deferred rows and extendRecall grow the shelf
 * as its end comes into view.
 */
package com.sysatra.feature.wishlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.model.WishlistPlacesBatchPlaceDto
import com.sysatra.core.model.WishlistSummaryDto
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.wishlist.domain.WishlistCategory
import com.sysatra.feature.wishlist.domain.WishlistGpsStill
import com.sysatra.feature.wishlist.domain.WishlistHitCounts
import com.sysatra.feature.wishlist.domain.WishlistMinePageSize
import com.sysatra.feature.wishlist.domain.WishlistRecommendationShelf
import com.sysatra.feature.wishlist.domain.WishlistRecommendationShelfSpec
import com.sysatra.feature.wishlist.domain.WishlistScorePlace
import com.sysatra.feature.wishlist.domain.WishlistShelfTailAction
import com.sysatra.feature.wishlist.domain.buildWishlistRecommendationShelf
import com.sysatra.feature.wishlist.domain.validateWishlistDraft
import com.sysatra.feature.wishlist.domain.wishlistClosedAround
import com.sysatra.feature.wishlist.domain.wishlistFootprintCells
import com.sysatra.feature.wishlist.domain.wishlistHitCounts
import com.sysatra.feature.wishlist.domain.wishlistLocalCoverUri
import com.sysatra.feature.wishlist.domain.wishlistMineAdvance
import com.sysatra.feature.wishlist.domain.wishlistMineShown
import com.sysatra.feature.wishlist.domain.wishlistNextRecallLimit
import com.sysatra.feature.wishlist.domain.wishlistRankRecommendationHits
import com.sysatra.feature.wishlist.domain.wishlistRecallSaturated
import com.sysatra.feature.wishlist.domain.wishlistRecallShortlist
import com.sysatra.feature.wishlist.domain.wishlistRecommendationDayIndex
import com.sysatra.feature.wishlist.domain.wishlistShelfTailAction
import com.sysatra.feature.wishlist.domain.wishlistWithLocalCover
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hilt constructs this class, and the init block starts the first refresh and the long-lived
 * collectors, so creating the ViewModel already issues network and photo reads.
 */
@HiltViewModel
class WishlistHomeViewModel @Inject constructor(
    internal val repository: SysaTraRepository,
    /** The user's own GPS-tagged photos, scored against wishlist places. */
    internal val footprint: WishlistLocalFootprint,
    /** Full photo↔wishlist index for the tower's locally-verified counts. */
    internal val photoLinks: WishlistPhotoLinks,
    /** Promotes loaded place snapshots in the background. */
    private val autoBind: WishlistPhotoAutoBindRunner,
    /** Shared coordinate snapshots for both recommendation and tower overlap. */
    private val placeCoords: WishlistPlaceCoordsCache,
    private val recommendationPoolCache: WishlistRecommendationPoolCache,
    internal val notInterested: WishlistNotInterestedStore,
    private val mutations: WishlistMutations,
    changes: WishlistChanges,
) : ViewModel() {

    /**
     * Taken from the last shelf build or recall extension and passed to wishlistShelfTailAction,
     * which decides whether the shelf may still widen recall.
     */
    private var recallSaturated = false

    /**
     * Set at the start of every reload coroutine and cleared only by presentShelf's finally block
     * for the current generation. Change events, visibility events, refreshVisits and tail actions
     * do nothing while it is set.
     */
    internal var reloadInFlight = false
    /** Token for superseding user+discover scoring awaited by the initial join. */
    internal var shelfGeneration = 0

    /**
     * Blocks a second tail action while one is running. refresh resets it, and extendRecall clears
     * it only if its generation is still current.
     */
    internal var tailBusy = false

    /**
     * Writable only here and through internal access; the screen observes the read-only uiState.
     */
    internal val _uiState = MutableStateFlow(WishlistHomeUiState())
    val uiState = _uiState.asStateFlow()

    /** Photo-link revision the last completed scoring ran against. */
    private var scoredRevision: Int = -1

    /**
     * Last pool fetched successfully. A failed fetch leaves the previous pool here, and event
     * rescoring and recall extension reuse it without refetching.
     */
    internal var recommendationPool: List<WishlistSummaryDto> = emptyList()

    /**
     * Rows scored by the last build but held back from the visible shelf. The first AppendDeferred
     * tail action appends them once and then empties this list.
     */
    internal var deferredRecommended: List<WishlistSummaryDto> = emptyList()

    /**
     * Starts at the spec's shortlist limit, then takes the limit returned by each shelf build and
     * the wider limit from each successful extendRecall.
     */
    private var recallLimit = WishlistRecommendationShelfSpec.recallShortlistLimit

    /**
     * Snapshot of not-interested ids, re-read by refresh and reloadFollowedAndRecommended and
     * applied in every exclusion set built below.
     */
    internal var blocked: Set<String> = emptySet()

    init {
        refresh()
        viewModelScope.launch {
            // drop(1) skips the first revision emission so only later block changes trigger a
            // reload, while refresh reads the store itself.
            notInterested.revision.drop(1).collect {
                val hasBlocks = notInterested.wishlistIds().isNotEmpty()
                _uiState.update { it.copy(hasNotInterested = hasBlocks, notInterestedFailed = false) }
                reloadFollowedAndRecommended()
            }
        }
        // Wishlist edits re-sort the shown shelf.
        viewModelScope.launch {
            changes.changed.collect { event ->
                val draft = _uiState.value
                // Events before the first settle, or during a reload, are ignored because the
                // reload under way already rebuilds from current state.
                if (!draft.settled || reloadInFlight) return@collect
                // Bumping the generation here makes any older presentShelf or extendRecall discard
                // its result.
                val generation = ++shelfGeneration
                viewModelScope.launch {
                    // The flag is set inside the new coroutine, so the guard above cannot see it
                    // until this coroutine starts.
                    reloadInFlight = true
                    presentShelf(
                        pool = recommendationPool,
                        mine = draft.mine,
                        followed = draft.followed,
                        generation = generation,
                        bypassCaches = event.shouldRefreshServerRollups,
                    )
                }
            }
        }
        // Lists created, copied, edited or deleted elsewhere reload the tab; follow changes reload
        // the followed and recommended shelves.
        viewModelScope.launch { MineChangesWatcher(changes, this@WishlistHomeViewModel).watch() }
        viewModelScope.launch { FollowChangesWatcher(changes, this@WishlistHomeViewModel).watch() }
        // Re-score on return to the screen when the photo-link index moved.
        viewModelScope.launch {
            changes.becameVisible.collect {
                val draft = _uiState.value
                if (!draft.settled || reloadInFlight) return@collect
                // Unchanged photo-link revision means the stored hit counts already match the
                // index, so returning to the screen rescores nothing.
                if (scoredRevision == photoLinks.revision.value) return@collect
                val generation = ++shelfGeneration
                viewModelScope.launch {
                    reloadInFlight = true
                    presentShelf(
                        pool = recommendationPool,
                        mine = draft.mine,
                        followed = draft.followed,
                        generation = generation,
                    )
                }
            }
        }
    }

    /** Pending undo for the latest not-interested block. */
    val notInterestedUndo = notInterested.pendingUndo

    /**
     * Goes through the same path as refresh but bypasses the pool caches and does not re-arm the
     * loading skeleton.
     */
    fun pullRefresh() = refresh(fromPull = true)

    fun refresh(fromPull: Boolean = false) {
        val generation = ++shelfGeneration
        viewModelScope.launch {
            // A refresh cancels any pending tail state, because the shelf it would extend is about
            // to be rebuilt.
            reloadInFlight = true;
            tailBusy = false
            // Re-arm the skeleton for the initial fetch only. A pull-to-refresh
            // keeps the shelf visible and just spins the indicator.
            _uiState.update {
                // loading is true only before the first settle. refreshing stays true if it was
                // already set, so overlapping pulls keep the spinner until a current generation
                // clears it.
                it.copy(
                    errorMessage = null,
                    loading = !it.settled,
                    refreshing = fromPull || it.refreshing,
                )
            }

            // Owned lists, the recommendation pool, and followed lists load
            // independently, so one failing call leaves the other shelves intact.
            val mineDeferred = async {
                // Each call is wrapped in runCatching so its failure becomes a Result and does not
                // cancel its sibling asyncs.
                runCatching { repository.listMyWishlists() }
            }
            // A pull bypasses the cached pool and refetches every discover page.
            val poolDeferred = async { runCatching { fetchRecommendationPool(bypassCaches = fromPull) } }
            val followedDeferred = async {
                runCatching { repository.listFollowedWishlists() }
            }
            // Stills load on the IO dispatcher alongside the network calls and are handed to
            // presentShelf, so the first build does not read the footprint a second time.
            val stillsDeferred = async(Dispatchers.IO) { footprint.stills() }
            val mineResult = mineDeferred.await()
            val poolResult = poolDeferred.await()
            val followedResult = followedDeferred.await()

            // If a newer reload has started, nothing is published and the stills load is
            // cancelled. The newer call owns reloadInFlight and clears it itself.
            if (generation != shelfGeneration) {
                stillsDeferred.cancel()
                return@launch
            }
            // Re-read blocks before publishing any roster.
            val excluded = notInterested.wishlistIds()
            blocked = excluded
            // A failed call keeps the lists already on screen, so one outage does not blank the
            // shelf.
            val mine = mineResult.getOrNull()?.items ?: _uiState.value.mine
            val followed = followedResult.getOrNull()?.items ?: _uiState.value.followed
            val mineFailed = mineResult.exceptionOrNull()
            _uiState.update {
                it.copy(
                    mine = mine,
                    mineShown = wishlistMineShown(maxOf(it.mineShown, WishlistMinePageSize), mine.size, fromPull),
                    followed = followed,
                    settled = true,
                    errorMessage = mineFailed?.let { e -> e.message.orEmpty() },
                    hasNotInterested = excluded.isNotEmpty(),
                )
            }
            // With no new pool the field keeps the old one, but presentShelf gets null here and
            // then scores only the owned lists.
            poolResult.getOrNull()?.let { recommendationPool = it }
            val stills = stillsDeferred.await()
            presentShelf(
                pool = poolResult.getOrNull(),
                mine = mine,
                followed = followed,
                generation = generation,
                preparedStills = stills,
                bypassCaches = fromPull,
            )
            // presentShelf's finally already clears refreshing for the current generation. This
            // covers the same case once more after it returns.
            if (generation == shelfGeneration) {
                _uiState.update { it.copy(refreshing = false) }
            }
        }
    }

    /**
     * wishlistMineAdvance turns the row count the list reports as shown into a new mineShown, and
     * the state is written only when that value changes.
     */
    fun onMineTail(reportedShown: Int) {
        val current = _uiState.value
        val target = wishlistMineAdvance(current.mineShown, reportedShown, current.mine.size)
        if (target != current.mineShown) {
            _uiState.update { it.copy(mineShown = target) }
        }
    }

    /**
     * Re-fetch the followed shelf and rebuild recommendations minus whatever is
     * now owned, followed or blocked.
     */
    internal fun reloadFollowedAndRecommended() {
        // Before the first settle, the initial refresh still owns the shelves, so this reload is
        // skipped.
        if (!_uiState.value.settled) return
        val generation = ++shelfGeneration
        viewModelScope.launch {
            reloadInFlight = true
            // Blocks are re-read first, so the exclusion below already includes a block just made.
            blocked = notInterested.wishlistIds()
            val followed =
                runCatching { repository.listFollowedWishlists() }
                    .getOrNull()?.items ?: _uiState.value.followed
            // A newer reload may have started during the network call, and then this result is
            // dropped.
            if (generation != shelfGeneration) return@launch
            // Drop now-excluded rows at once; the rebuild below re-scores the shelf.
            _uiState.update { s ->
                val excluded = recommendationExcludedIds(s.mine, followed, blocked)
                s.copy(
                    followed = followed,
                    recommended = s.recommended.filterNot { it.id in excluded },
                )
            }
            // Reads mine from the just-updated state and reuses the stored pool, so only the
            // followed list was refetched.
            presentShelf(recommendationPool, _uiState.value.mine, followed, generation)
        }
    }

    /**
     * Re-score the settled shelf when the photo-link index moved since the last
     * scoring. No settled shelf → still the first fetch's job.
     */
    fun refreshVisits() {
        // Takes one snapshot of state so the guard and the rescoring use the same owned and
        // followed lists.
        val draft = _uiState.value
        if (!draft.settled || reloadInFlight) return
        // Same gate as the visibility collector: rescoring runs only when the photo-link index has
        // a newer revision than the last scoring.
        if (scoredRevision == photoLinks.revision.value) return
        val generation = ++shelfGeneration
        viewModelScope.launch {
            reloadInFlight = true
            presentShelf(recommendationPool, draft.mine, draft.followed, generation)
        }
    }

    /**
     * The shelf's end is in sight: append the previously scored remainder, or
     * extend recall to the next limit.
     */
    fun onRecommendationTail(reportedCount: Int) {
        // The tail action depends on the reported count, the visible and deferred sizes,
        // saturation, the current limit, and whether any work is busy.
        val shown = _uiState.value.recommended
        val action = wishlistShelfTailAction(
            reportedCount, shown.size,
            deferredRecommended.size,
            recallSaturated, recallLimit,
            tailBusy || reloadInFlight,
        )
        when (action) {
            WishlistShelfTailAction.None -> Unit
            // Runs synchronously on the caller's thread, so tailBusy is set and cleared within
            // this branch.
            WishlistShelfTailAction.AppendDeferred -> {
                tailBusy = true
                val excluded = recommendationExcludedIds(
                    _uiState.value.mine, _uiState.value.followed, blocked,
                )
                val shownIds = shown.map { it.id }.toSet()
                // Rows already shown or excluded since the build, such as a list followed in the
                // meantime, are dropped before appending.
                val nextBatch = deferredRecommended.filter {
                    it.id !in shownIds && it.id !in excluded
                }
                // Cleared before publishing so a second tail event cannot append the same rows
                // again.
                deferredRecommended = emptyList()
                _uiState.update { it.copy(recommended = it.recommended + nextBatch) }
                tailBusy = false
            }
            WishlistShelfTailAction.ExtendRecall -> {
                tailBusy = true
                // The current generation is captured without bumping it, so any later reload makes
                // extendRecall discard its work.
                val generation = shelfGeneration
                viewModelScope.launch { extendRecall(generation) }
            }
        }
    }

    /**
     * Score the shelf against the recommendation pool and publish it; without a
     * pool only the owned lists are scored. A failed rebuild keeps the current shelf.
     */
    internal suspend fun presentShelf(
        pool: List<WishlistSummaryDto>?,
        mine: List<WishlistSummaryDto>,
        followed: List<WishlistSummaryDto>,
        generation: Int,
        preparedStills: List<WishlistGpsStill>? = null,
        bypassCaches: Boolean = false,
    ) {
        // Every exit, including the early null-pool return and errors, passes through the finally
        // block that settles the screen.
        try {
            if (pool == null) {
                // Without a pool only owned-list hit counts are refreshed, and the shown
                // recommendations stay unchanged.
                scoreMine(mine, generation)
                return
            }
            // Current shelf order is passed on so the rebuild can keep rows the user has already
            // seen in place.
            val shown = _uiState.value.recommended.map { it.id }
            val limit = recallLimit
            // The revision is read before the build, so an index change during scoring still
            // counts as newer on the next check.
            val revision = photoLinks.revision.value
            val rebuilt = withContext(Dispatchers.IO) {
                buildShelf(
                    preparedGpsStills = preparedStills,
                    footprint = footprint, photoLinks = photoLinks,
                    mine = mine, followed = followed, pool = pool,
                    recallLimit = limit, bypassCaches = bypassCaches,
                    preserveIds = shown,
                )
            }
            // A newer reload started during the build, so this result is dropped and the finally
            // block leaves the flags to that reload.
            if (generation != shelfGeneration) return
            // Exclusions are rebuilt after the build because blocked may have changed while
            // scoring ran on the IO dispatcher.
            val excluded = recommendationExcludedIds(mine, followed, blocked)
            val visible = rebuilt.shelf.visible.filterNot { row ->
                row.id in excluded
            }
            deferredRecommended = rebuilt.shelf.deferred.filterNot {
                it.id in excluded
            }
            recallSaturated = rebuilt.shelf.recallSaturated
            recallLimit = rebuilt.shelf.recallLimit
            scoredRevision = revision
            _uiState.update {
                it.copy(
                    recommended = visible,
                    hits = rebuilt.counts,
                    recommendedPersonalized =
                        rebuilt.shelf.personalized && visible.isNotEmpty(),
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation still works. Every other
            // exception keeps the previous shelf.
            throw e
        } catch (e: Exception) {
            // Keep the current shelf.
        } finally {
            // Only the current generation clears the flags, so a superseded call cannot end a
            // newer reload's loading state.
            if (generation == shelfGeneration) {
                reloadInFlight = false
                _uiState.update { it.copy(loading = false, settled = true, refreshing = false) }
            }
        }
    }

    /** Merge hit counts for the owned lists into the tower. */
    /**
     * Scores the owned lists and the recall shortlist of [pool] against the footprint and builds
     * the shelf from them; [preserveIds] keeps an extended shelf in its order.
     */
    private suspend fun buildShelf(
        preparedGpsStills: List<WishlistGpsStill>?,
        footprint: WishlistLocalFootprint,
        photoLinks: WishlistPhotoLinks,
        mine: List<WishlistSummaryDto>,
        followed: List<WishlistSummaryDto>,
        pool: List<WishlistSummaryDto>,
        recallLimit: Int,
        bypassCaches: Boolean,
        preserveIds: List<String>,
    ): WishlistHomeShelfBuild {
        // Uses the stills the caller prepared, or reads the footprint here when none were passed.
        val stills = preparedGpsStills ?: footprint.stills()
        // The cells covered by the user's photos, closed around their neighbours, decide which
        // pool lists enter the recall shortlist.
        val around = wishlistClosedAround(wishlistFootprintCells(stills))
        val excluded = recommendationExcludedIds(mine, followed, blocked)
        // At most recallLimit pool lists, minus excluded ids, are chosen for full scoring.
        val shortlist = wishlistRecallShortlist(around, pool, excluded, recallLimit)
        // Owned lists are scored with the shortlist so one place load feeds both the tower counts
        // and the shelf.
        val scored = mine + shortlist
        val places = if (scored.isEmpty()) {
            emptyMap<String, List<WishlistScorePlace>>()
        } else {
            // Ids are deduplicated for the load. In the counts map built below, a repeated id
            // keeps the value computed last.
            loadScorePlaces(scored.map { it.id }.distinct(), bypassCaches)
        }
        // Photo-link signals are derived once from the stills and shared by every hit count and
        // cover choice.
        val signals = photoLinks.signals(stills)
        val counts = scored.associate { row ->
            row.id to wishlistHitCounts(places[row.id].orEmpty(), row.category, stills, signals)
        }
        // Ranked shortlist rows get a cover taken from the user's own matching photo, where
        // wishlistLocalCoverUri finds one.
        val ranked = wishlistRankRecommendationHits(shortlist, counts).map { row ->
            wishlistWithLocalCover(
                row,
                wishlistLocalCoverUri(places[row.id].orEmpty(), row.category, stills, signals),
            )
        }
        val shelf = buildWishlistRecommendationShelf(
            rankedHits = ranked,
            pool = pool,
            excludedIds = excluded,
            dayIndex = wishlistRecommendationDayIndex(),
            recallLimit = recallLimit,
            shortlistCount = shortlist.size,
            hadFootprint = stills.isNotEmpty(),
            previouslyVisibleIds = preserveIds,
            hitIds = counts.filterValues { it.hasHit }.keys,
        )
        return WishlistHomeShelfBuild(shelf = shelf, counts = counts)
    }

    /**
     * Nothing is scored for an empty owned list or a superseded generation, and in that case
     * scoredRevision also stays unchanged.
     */
    private suspend fun scoreMine(mine: List<WishlistSummaryDto>, generation: Int) {
        if (mine.isEmpty() || generation != shelfGeneration) return
        val revision = photoLinks.revision.value
        val counts = withContext(Dispatchers.IO) {
            val stills = footprint.stills()
            // A failed place load scores every list against no places instead of failing.
            // Cancellation is still rethrown.
            val places = runCatching { loadScorePlaces(mine.map { it.id }) }
                .getOrElse { e ->
                    if (e is CancellationException) throw e
                    emptyMap()
                }
            val signals = photoLinks.signals(stills)
            mine.associate { row ->
                row.id to wishlistHitCounts(places[row.id].orEmpty(), row.category, stills, signals)
            }
        }
        if (generation != shelfGeneration) return
        scoredRevision = revision
        // New counts are merged into the existing hits, and an id present in both takes the new
        // value.
        _uiState.update { it.copy(hits = it.hits + counts) }
    }

    /** Score the next recall window and append its new rows to the shelf. */
    private suspend fun extendRecall(generation: Int) {
        try {
            // A null next limit means recall cannot widen. The finally block still clears
            // tailBusy.
            val next = wishlistNextRecallLimit(recallLimit) ?: return
            val pool = recommendationPool
            val mine = _uiState.value.mine
            val followed = _uiState.value.followed
            // Ids already visible or deferred, read before the IO work, are kept out of the new
            // rows.
            val already = _uiState.value.recommended.map { it.id }.toSet() +
                deferredRecommended.map { it.id }
            val built = withContext(Dispatchers.IO) {
                val stills = footprint.stills()
                val around = wishlistClosedAround(wishlistFootprintCells(stills))
                val excluded = recommendationExcludedIds(mine, followed, blocked)
                val shortlist = wishlistRecallShortlist(around, pool, excluded, next)
                val places = if (shortlist.isEmpty()) {
                    emptyMap<String, List<WishlistScorePlace>>()
                } else {
                    loadScorePlaces(shortlist.map { it.id })
                }
                val signals = photoLinks.signals(stills)
                val counts = shortlist.associate { row ->
                    row.id to wishlistHitCounts(places[row.id].orEmpty(), row.category, stills, signals)
                }
                val rows = wishlistRankRecommendationHits(shortlist, counts)
                    .filter { it.id !in already && it.id !in excluded }
                    .map { row ->
                        wishlistWithLocalCover(
                            row,
                            wishlistLocalCoverUri(places[row.id].orEmpty(), row.category, stills, signals),
                        )
                    }
                // Saturation compares the shortlist size with the requested limit, for example a
                // 30-row shortlist against a limit of 40.
                Triple(rows, counts, wishlistRecallSaturated(shortlist.size, next))
            }
            // A reload that started meanwhile wins, so the limit, saturation and shelf all stay as
            // that reload left them.
            if (generation != shelfGeneration) return
            recallLimit = next
            recallSaturated = built.third
            // Shown ids are re-read at publish time because the shelf may have grown while the IO
            // work ran.
            val shownIds = _uiState.value.recommended.map { it.id }.toSet()
            _uiState.update {
                it.copy(
                    recommended = it.recommended + built.first.filter { row -> row.id !in shownIds },
                    hits = it.hits + built.second,
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Keep the current shelf.
        } finally {
            if (generation == shelfGeneration) tailBusy = false
        }
    }

    /**
     * The public recommendation pool: the cached copy unless [bypassCaches], else
     * every discover page, merged in order and deduplicated by id.
     */
    internal suspend fun fetchRecommendationPool(bypassCaches: Boolean): List<WishlistSummaryDto> {
        // The cache is skipped only when the caller asks for it, as a pull-to-refresh does.
        if (!bypassCaches) {
            recommendationPoolCache.load()?.let { return it }
        }
        val pageSize = WishlistRecommendationShelfSpec.pageSize
        val first = repository.discoverWishlists(limit = pageSize, offset = 0)
        // The page count comes from the spec, using the reported total and the first page's size.
        val pageCount = WishlistRecommendationShelfSpec.pageCount(first.total, first.items.size)
        if (pageCount <= 1) {
            recommendationPoolCache.save(first.items)
            return first.items
        }
        // Pages are stored by index so parallel fetches merge back in offset order.
        val pages = arrayOfNulls<List<WishlistSummaryDto>>(pageCount)
        pages[0] = first.items
        coroutineScope {
            for (page in 1 until pageCount) {
                launch {
                    // A failed page is stored as null and skipped in the merge, so the pool can be
                    // partial.
                    pages[page] = runCatching {
                        repository.discoverWishlists(limit = pageSize, offset = page * pageSize).items
                    }.getOrNull()
                }
            }
        }
        val merged = ArrayList<WishlistSummaryDto>()
        // Example with a page size of 20 and pages of 20, a failed page, 20 and 7 rows: 47 rows
        // are merged. A short page ends the merge even if later pages loaded.
        for (page in pages) {
            if (page == null) continue
            merged.addAll(page)
            // A short page is the last one.
            if (page.size < pageSize) break
        }
        // distinctBy keeps each id's first occurrence, so an earlier page wins if offsets shifted
        // between requests.
        val pool = merged.distinctBy { it.id }
        // The merged pool is cached even when some pages failed.
        recommendationPoolCache.save(pool)
        return pool
    }

    /**
     * Place coordinates per wishlist, as score places. Loaded snapshots are also
     * handed to the auto-binder in the background.
     */
    internal suspend fun loadScorePlaces(
        ids: List<String>,
        bypassCaches: Boolean = false,
    ): Map<String, List<WishlistScorePlace>> {
        // bypassCaches is passed through to the coordinate cache, so a pull also reloads place
        // coordinates.
        val snapshots = placeCoords.load(ids, bypassCaches)
        val all = snapshots.values.flatten()
        if (all.isNotEmpty()) {
            // Promotion runs detached in viewModelScope, so the caller returns without waiting and
            // its outcome never affects scoring.
            viewModelScope.launch {
                runCatching { autoBind.promoteSnapshots(all) }
                    .onFailure { if (it is CancellationException) throw it }
            }
        }
        // Each place snapshot is converted with toScorePlace, keyed by the same wishlist id.
        return snapshots.mapValues { (_, places) -> places.map { it.toScorePlace() } }
    }

    /** Surface a just-created list so the shell can open it. */
    fun noteCreated(id: String) {
        // Setting createdId is the signal the shell observes to open the list, and consumeCreated
        // clears it.
        _uiState.update { it.copy(createdId = id) }
    }

    /**
     * Make a new wishlist and, on success, surface its id so the shell opens it
     * straight into the map.
     */
    fun create(name: String, description: String, category: WishlistCategory, isRouteEnabled: Boolean) {
        // A validation error is shown and no request is sent.
        validateWishlistDraft(name, description, category.wire)?.let { error ->
            _uiState.update { it.copy(fieldError = error) }
            return
        }
        viewModelScope.launch {
            // Earlier errors and any quota prompt are cleared before the request starts.
            _uiState.update { it.copy(saving = true, fieldError = null, saveError = null, quota = null) }
            val result = runCatching {
                mutations.create(wishlistWriteRequest(name, description, category.wire, isRouteEnabled))
            }
            result.onSuccess { created ->
                _uiState.update { it.copy(saving = false, createdId = created.id) }
            }
            result.onFailure { t ->
                val recovery = wishlistQuotaRecoveryOf(t)
                _uiState.update {
                    if (recovery != null) it.copy(saving = false, saveError = null, quota = recovery)
                    else it.copy(saving = false, saveError = t.message)
                }
            }
        }
    }

    /**
     * The block itself triggers the reload through the revision collector in init, so this only
     * reports failure.
     */
    fun markNotInterested(item: WishlistSummaryDto) {
        viewModelScope.launch {
            val result = runCatching { notInterested.block(item.id, item.name) }
            // A block that reports false may still have landed; check the store.
            val acknowledged = result.getOrDefault(false) || item.id in notInterested.wishlistIds()
            if (result.isFailure || !acknowledged) {
                _uiState.update { it.copy(notInterestedFailed = true) }
            }
        }
    }

    fun clearNotInterestedFailed() {
        _uiState.update { it.copy(notInterestedFailed = false) }
    }

    fun undoNotInterested(block: WishlistNotInterestedBlock) {
        viewModelScope.launch {
            // Only the store is changed here, and the resulting shelf update is left to that
            // collector.
            notInterested.unblock(block.wishlistId)
        }
    }

    fun settleNotInterestedUndo(block: WishlistNotInterestedBlock) {
        // Clears the pending undo held by the store for this block.
        notInterested.consumePendingUndo(block)
    }

    fun consumeCreated() = _uiState.update { it.copy(createdId = null) }
    fun clearFieldError() = _uiState.update { it.copy(fieldError = null) }
    fun clearSaveError() = _uiState.update { it.copy(saveError = null) }
    fun clearHomeError() = _uiState.update { it.copy(errorMessage = null) }
    fun clearQuota() = _uiState.update { it.copy(quota = null) }
}

/** A built recommendation shelf with the hit counts of every row scored for it. */
internal data class WishlistHomeShelfBuild(
    val shelf: WishlistRecommendationShelf,
    val counts: Map<String, WishlistHitCounts>,
)

/**
 * 推荐列表需排除的 id:不感兴趣的 id、已关注清单的 id、我的清单的 id 及其 sourceId。
 */
internal fun recommendationExcludedIds(
    mine: List<WishlistSummaryDto>,
    followed: List<WishlistSummaryDto>,
    notInterested: Set<String>,
): Set<String> = buildSet {
    /**
     * Blocked, followed and owned ids are combined. An owned copy's sourceId is added too, so the
     * list it was copied from is never recommended back.
     */
    addAll(notInterested)
    followed.forEach { add(it.id) }
    mine.forEach { mw ->
        add(mw.id)
        mw.sourceId?.let(::add)
    }
}

/** 批量接口的 place DTO → 打分用的 [WishlistScorePlace];scope 为空白时按 "place" 处理,坐标取全部 points。 */
fun WishlistPlacesBatchPlaceDto.toScorePlace() = WishlistScorePlace(
    poiId = poiId,
    kind = kind,
    scope = scope.ifBlank { "place" },
    cityQid = cityQid,
    placeType = points.firstOrNull()?.category.orEmpty(),
    radiusOverrideM = radiusOverrideM,
    points = points.map { it.lat to it.lng },
)

/** 只更新对应那条清单的 isFollowing,其余条目和字段不动。 */
fun List<WishlistSummaryDto>.withFollowing(change: WishlistFollowChange): List<WishlistSummaryDto> =
    map { if (it.id == change.wishlistId && it.isFollowing != change.isFollowing) it.copy(isFollowing = change.isFollowing) else it }
