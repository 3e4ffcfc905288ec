/*
 * Backs the public wishlist detail screen: it loads one list, draws its route, works out which
 * places were visited, and runs the follow, copy, report and WeChat share actions. Every coroutine
 * writes to a single state flow through update, so each write copies the latest state rather than
 * a stale snapshot. A successful load publishes the detail first and then starts the moderation
 * watch, the lookup of the viewer's own copy, the route draw and the visit scan. The route, visit
 * and moderation paths each recheck the shown detail's id before they write, so a slower answer
 * for another list is dropped.
 */
package com.sysatra.feature.wishlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.model.WishlistDetailDto
import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.core.model.WishlistRouteDto
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.wishlist.domain.WishlistGpsStill
import com.sysatra.feature.wishlist.domain.WishlistModerationWatch
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeckEffect
import com.sysatra.feature.wishlist.domain.wishlistCopyWasTruncated
import com.sysatra.feature.wishlist.domain.wishlistModerationStatusRefresh
import com.sysatra.feature.wishlist.domain.wishlistRouteDrawPlan
import com.sysatra.feature.wishlist.domain.wishlistVisitLights
import com.sysatra.feature.wishlist.domain.wishlistRouteFingerprint
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update

/**
 * Public wishlist detail. Only the first load within this screen asks the server to count a view.
 * Failed follow / copy / report actions are surfaced as a message or a quota sheet, not a crash.
 */
@HiltViewModel
class WishlistPublicViewModel @Inject constructor(
    internal val repository: SysaTraRepository,
    private val footprint: WishlistLocalFootprint,
    private val photoLinks: WishlistPhotoLinks,
    internal val notInterested: WishlistNotInterestedStore,
    private val mutations: WishlistMutations,
    private val manualVisits: WishlistManualVisitStore,
    autoBind: WishlistPhotoAutoBindRunner,
    private val weChatShare: WishlistWeChatShareRunner,
) : ViewModel(), WishlistPhotoDeckSource {
    /**
     * Every change goes through update with a copy, so concurrent coroutines never undo each
     * other's fields.
     */
    internal val _uiState = MutableStateFlow(WishlistPublicUiState())
    val uiState: StateFlow<WishlistPublicUiState> = _uiState.asStateFlow()

    /**
     * The hotel-history lambda calls the repository only when the tracker invokes it; the tracker
     * owns the stills and signals that publishVisits reads.
     */
    private val tracker = WishlistVisitTracker(
        footprint = footprint,
        photoLinks = photoLinks,
        manualVisits = manualVisits,
        autoBind = autoBind,
        loadHotelHistory = { repository.hotelHistoryCatalog().items },
    )
    /**
     * Flips on the first load call whether or not that load succeeds, so a retry after a failed
     * first load sends countView = false.
     */
    private var countedView = false
    /** Set once this viewer copies this list, so [resolveMyCopy] no longer overwrites the result. */
    private var didCopyInThisView = false
    /** 微信分享在途标记，不进 state。 */
    private var sharingWeChat = false

    /**
     * The collector lives as long as viewModelScope; a revision that arrives before any detail has
     * loaded is skipped, not queued.
     */
    init {
        // 手动「去过」变更后重算访问灯；drop(1) 跳过注册时的当前值。
        viewModelScope.launch {
            manualVisits.revision.drop(1).collect {
                val detail = _uiState.value.detail ?: return@collect
                publishVisits(detail)
            }
        }
    }

    /* ---- 分享：发送到微信 ---- */

    fun wechatShareAvailable(): Boolean = weChatShare.isAvailable()

    fun canSharePlaceLocation(): Boolean = weChatShare.canSharePlaceLocation()

    /**
     * 把单个地点分享到微信。需可分享位置且地点带坐标；同一时间只跑一次分享。
     */
    fun sharePlaceLocation(place: WishlistPlaceDto, failureMessage: String) {
        // Returns with no message when sharing is unavailable, another share is running, or the
        // place has no points.
        if (!canSharePlaceLocation() || sharingWeChat || place.points.isEmpty()) return
        viewModelScope.launch {
            sharingWeChat = true
            try {
                // A fixed pause before the share call; if the scope is cancelled during it,
                // finally still clears the flag.
                delay(280L)
                weChatShare.sharePlaceLocation(place)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the screen does not show the failure
                // message.
                throw e
            } catch (_: Exception) {
                // The caller's failureMessage is shown and the exception's own text is discarded.
                _uiState.update { it.copy(errorMessage = failureMessage) }
            } finally {
                sharingWeChat = false
            }
        }
    }

    /**
     * 已去过数取自 [WishlistPublicUiState.visits]（逐点 visited）。在途期间忽略重复点按。
     */
    fun shareToWeChat(failureMessage: String) {
        val detail = _uiState.value.detail ?: return
        // Private lists cannot be shared, and a tap during an in-flight share does nothing.
        if (!detail.isPublic || sharingWeChat) return
        // A place with no entry in visits counts as not visited; for example, 3 places with 2
        // entries, one of them visited, gives 1.
        val visited = detail.places.count { (_uiState.value.visits[it.id] ?: return@count false).visited }
        viewModelScope.launch {
            sharingWeChat = true
            try {
                weChatShare.share(detail, visited)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                _uiState.update { it.copy(errorMessage = failureMessage) }
            } finally {
                sharingWeChat = false
            }
        }
    }

    fun load(wishlistId: String) {
        // The first call gives countThisView = true and every later call gives false, even a
        // reload of a different id.
        val countThisView = !countedView
        countedView = true
        viewModelScope.launch {
            _uiState.update {
                // The spinner shows only when no detail is on screen yet, so a reload keeps the
                // old content visible.
                it.copy(loading = it.detail == null, errorMessage = null)
            }
            // The route request runs beside the detail request; its failure never hides the places.
            val routeCall: suspend () -> WishlistRouteDto? = { repository.getPublicWishlistRoute(wishlistId) }
            // Null when the seed does not promise a route; applyOpenedRoute then uses the
            // fetchPublicRouteFor lambda instead.
            val routeFetch = prefetchRoute(this, wishlistId, routeCall)
            runCatching { repository.getPublicWishlist(wishlistId, countView = countThisView) }
                .onSuccess { detail ->
                    manualVisits.load()
                    _uiState.update { it.copy(detail = detail, loading = false) }
                    watchModeration(detail)
                    launch {
                        resolveMyCopy(wishlistId)
                    }
                    launch {
                        applyOpenedRoute(detail, routeFetch) { fetchPublicRouteFor(detail) }
                    }
                    // The tracker refresh suspends; another load may replace the detail meanwhile,
                    // hence the id check before publishing.
                    tracker.refresh(detail)
                    val current = _uiState.value.detail
                    if (current != null && current.id == detail.id) {
                        publishVisits(current)
                    }
                }
                .onFailure { error ->
                    // The promised route cannot stay in flight after a fatal response.
                    routeFetch?.let { job -> job.cancel() }
                    // A failed reload keeps any earlier detail on screen; error.message may be
                    // null, which leaves no message.
                    _uiState.update {
                        it.copy(loading = false, errorMessage = error.message)
                    }
                }
        }
    }

    /**
     * Started beside the detail request, and only when the seeded summary says the route is enabled.
     */
    private fun prefetchRoute(
        scope: CoroutineScope,
        wishlistId: String,
        call: suspend () -> WishlistRouteDto?,
    ): Deferred<Result<WishlistRouteDto?>>? {
        // A missing seed or a null isRouteEnabled both skip the prefetch, because only true
        // passes.
        if (WishlistDetailSeedStore.peek(wishlistId)?.isRouteEnabled != true) return null
        // The error is caught inside async, so a failed route request neither cancels the load
        // coroutine nor hides the places.
        return scope.async { runCatching { call() } }
    }

    /**
     * Draws the route for the opened detail: from the cache when the fingerprint matches, otherwise
     * from the prefetched request, falling back to [call].
     */
    internal suspend fun applyOpenedRoute(
        detail: WishlistDetailDto,
        routeFetch: Deferred<Result<WishlistRouteDto?>>?,
        call: suspend () -> WishlistRouteDto?,
    ) {
        // The detail from the server overrides the seed: a disabled route drops any prefetch and
        // clears what was drawn.
        if (!detail.isRouteEnabled) {
            routeFetch?.cancel()
            _uiState.update { it.copy(route = null) }
            return
        }
        val places = detail.places
        // A null route kind is fingerprinted as an empty kind, both here and in the staleness
        // check below.
        val routeKind = detail.routeKind.orEmpty()
        val key = wishlistRouteFingerprint(places, routeKind)
        // A cache hit skips the network, and the prefetched answer is thrown away.
        if (WishlistRouteCache.holds(detail.id, key)) {
            routeFetch?.cancel()
            _uiState.update {
                it.copy(route = WishlistRouteCache.recall(detail.id, key))
            }
            loadRoutePhotos(detail)
            return
        }
        // Route photos load in their own coroutine, in parallel with the route request.
        loadRoutePhotos(detail)
        val dto = try {
            // The prefetched result is used first; if there was no prefetch or it returned null,
            // call() runs, but a failed prefetch throws and skips call().
            routeFetch?.await()?.getOrThrow() ?: call()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Any failure clears the drawn route rather than leaving the previous list's route on
            // screen.
            _uiState.update { it.copy(route = null) }
            return
        }
        // The detail may have changed while the route was loading; a stale answer is dropped.
        val current = _uiState.value.detail ?: return
        // Example: the user reorders places while the route loads, the fingerprint changes, and
        // the result is neither drawn nor cached.
        if (current.id != detail.id || wishlistRouteFingerprint(current.places, current.routeKind.orEmpty()) != key) {
            return
        }
        // A null route from both sources returns here, leaving state.route as it was.
        val draw = wishlistRouteDrawPlan(dto ?: return)
        // The cache key pairs the list id with the fingerprint, so any change to places or kind
        // misses the cache.
        WishlistRouteCache.store(detail.id, key, draw)
        _uiState.update { it.copy(route = draw) }
    }

    /**
     * Maps place id to poi_id; if two entries share a place id, toMap keeps the last one.
     */
    private fun loadRoutePhotos(detail: WishlistDetailDto) {
        viewModelScope.launch {
            // 绑定键 = 地点 poi_id；poi_id 为空白的地点跳过。
            val entries = detail.places
                .mapNotNull { place -> place.poiId.takeIf { it.isNotBlank() }?.let { place.id to it } }
                .toMap()
            val photos = photoLinks.routePhotoUris(entries)
            _uiState.update { it.copy(routePhotos = photos) }
        }
    }

    /** 审核状态刷新：仅当同一份详情仍在展示时写回。 */
    private fun watchModeration(detail: WishlistDetailDto) {
        // The three lambdas read the shown detail only when its id matches, refetch without
        // counting a view, and write back only if the same list is still shown.
        val id = detail.id
        moderationWatch.sync(
            scope = viewModelScope,
            detail = detail,
            block = {
                wishlistModerationStatusRefresh(
                    { _uiState.value.detail?.takeIf { current -> current.id == id } },
                    { repository.getPublicWishlist(id, countView = false) },
                    { refreshed: WishlistDetailDto ->
                        _uiState.update {
                            // If another list has replaced this one, the refreshed detail is
                            // dropped and the state stays as it is.
                            if (it.detail?.id == id) {
                                it.copy(detail = refreshed)
                            } else {
                                it
                            }
                        }
                    },
                )
            },
        )
    }

    /**
     * Declared after the init block but touched only from methods, by which time it has been
     * initialized.
     */
    private val moderationWatch = WishlistModerationWatch()

    /** Publishing repeats — an older scan must never overwrite a newer one. */
    private var visitEpoch = 0

    override suspend fun rowEntryCards(
        place: WishlistPlaceDto,
        snapshot: List<WishlistGpsStill>,
        unbound: Boolean,
    ): List<WishlistGpsStill> = tracker.rowEntryCards(place, snapshot, unbound)

    /**
     * With no detail loaded, the deck is empty and the tracker is not called.
     */
    override suspend fun deckCards(place: WishlistPlaceDto): List<WishlistGpsStill> {
        val detail = _uiState.value.detail ?: return emptyList()
        return tracker.unboundCards(detail, place)
    }

    /**
     * Returns the tracker's set of ids; the deck's undo path passes restoreIds back through here.
     */
    override suspend fun persistDeckEffect(
        place: WishlistPlaceDto,
        effect: WishlistPhotoDeckEffect,
        undoing: Boolean,
        restoreIds: Set<String>,
    ): Set<String> = tracker.persist(place, effect, undoing, restoreIds)

    override suspend fun deckPhotosDeleted(mediaIds: List<Long>, confirmed: Boolean): List<Long> =
        tracker.photosDeleted(mediaIds, confirmed)

    /**
     * refresh accepts a null detail; lights are published only when a detail exists.
     */
    override fun deckClosed() {
        // 照片底板关闭后重新评估并重算访问灯。
        viewModelScope.launch {
            val detail = _uiState.value.detail
            tracker.refresh(detail)
            if (detail != null) publishVisits(detail)
        }
    }

    internal suspend fun publishVisits(detail: WishlistDetailDto) {
        // Example: calls A and B take epochs 1 and 2; if A finishes after B, 1 != 2 and A's lights
        // are discarded.
        val epoch = ++visitEpoch
        val stills = tracker.stills
        val signals = tracker.signals
        // 手动标记为「去过」的键。
        val manualBound = manualVisits.currentKeys().toSet()
        // The light computation runs off the main thread; stills and signals were read before
        // switching.
        val lights = withContext(Dispatchers.Default) {
            wishlistVisitLights(detail.places, detail.category, stills, signals, manualBound)
        }
        // 期间已有更新的一轮发布或详情已换 → 丢弃本轮结果。
        if (epoch != visitEpoch || _uiState.value.detail?.id != detail.id) return
        // The anchor is read after the staleness check, so it belongs to the same round as the
        // lights.
        val anchor = tracker.anchor()
        _uiState.update {
            it.copy(
                visits = lights.byPlaceId,
                visitsReady = true,
                anchorLatitude = anchor?.latitude,
                anchorLongitude = anchor?.longitude,
            )
        }
    }

    fun toggleFollow(wishlistId: String) {
        // Decided from the state at tap time; with no detail loaded, isFollowing is not true, so
        // it follows.
        val follow = _uiState.value.detail?.isFollowing != true
        viewModelScope.launch {
            _uiState.update { it.copy(busy = true, errorMessage = null) }
            runCatching {
                if (follow) mutations.follow(wishlistId) else mutations.unfollow(wishlistId)
            }.onSuccess {
                // Only isFollowing changes locally; no refetch happens, so other counts on the
                // detail stay as loaded.
                _uiState.update { state ->
                    state.copy(
                        busy = false,
                        detail = state.detail?.copy(
                            isFollowing = follow,
                        ),
                    )
                }
            }.onFailure { error -> presentFailure(error) }
        }
    }

    fun copy(wishlistId: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(busy = true, errorMessage = null) }
            // The flag is set before the state write, so a resolveMyCopy already in flight cannot
            // overwrite myCopyId.
            runCatching { mutations.copy(wishlistId) }.onSuccess { card ->
                didCopyInThisView = true
                val truncated = wishlistCopyWasTruncated(
                    card.cloneTruncated,
                    card.sourcePlaceCount,
                    card.copiedPlaceCount,
                )
                // Null place counts from the server are shown as 0 in the notice.
                _uiState.update { state ->
                    state.copy(
                        busy = false,
                        myCopyId = card.id,
                        notice = WishlistPublicNotice.Copied(
                            truncated = truncated,
                            copiedCount = card.copiedPlaceCount ?: 0,
                            sourceCount = card.sourcePlaceCount ?: 0,
                        ),
                    )
                }
            }.onFailure { error ->
                presentFailure(error)
            }
        }
    }

    fun report(wishlistId: String, reason: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(busy = true, errorMessage = null) }
            // Success sets the Reported notice; failure goes through presentFailure like follow
            // and copy.
            runCatching { repository.reportWishlist(wishlistId, reason) }
                .onSuccess {
                    _uiState.update {
                        // The report confirmation reuses the notice slot. clearMessage clears
                        // it together with the message.
                        it.copy(busy = false, notice = WishlistPublicNotice.Reported)
                    }
                }
                .onFailure { error -> presentFailure(error) }
        }
    }

    // 「不感兴趣」：记录到本机的不感兴趣列表。
    fun markNotInterested(wishlistId: String) {
        // With no detail loaded the title is empty, and the two-argument overload still runs.
        val title = _uiState.value.detail?.name.orEmpty()
        viewModelScope.launch {
            markNotInterested(wishlistId, title)
        }
    }

    /**
     * Clears both the error and the notice, including the copy and report confirmations.
     */
    fun clearMessage() = _uiState.update { it.copy(errorMessage = null, notice = null) }

    /**
     * Dismisses only the quota sheet; errorMessage and notice stay as they are.
     */
    fun clearQuota() = _uiState.update { it.copy(quota = null) }

    /** 配额类错误转为恢复面板，其余错误显示消息。 */
    private fun presentFailure(error: Throwable) {
        // A non-null recovery means a quota error, so the sheet replaces the message and the two
        // never show together.
        val quota = wishlistQuotaRecoveryOf(error)
        _uiState.update {
            if (quota != null) {
                it.copy(busy = false, errorMessage = null, quota = quota)
            } else {
                it.copy(busy = false, errorMessage = error.message)
            }
        }
    }

    /**
     * 查找本人清单中是否已有此清单的副本；查询失败时静默。
     */
    internal suspend fun resolveMyCopy(wishlistId: String) {
        // Checked again after the network call, because copy() may finish while the listing is
        // loading.
        if (didCopyInThisView) return
        // Any failure, or a null result, returns silently and leaves myCopyId unchanged.
        val listing = runCatching { repository.listMyWishlists() }.getOrNull() ?: return
        // 查询期间点过复制 → 由 copy() 直接定案，反查结果不得覆盖。
        if (didCopyInThisView) return
        _uiState.update {
            // The first of the viewer's lists whose sourceId matches is used; if none matches,
            // myCopyId becomes null.
            it.copy(myCopyId = listing.items.firstOrNull { card -> card.sourceId == wishlistId }?.id)
        }
    }
}
