/*
 * Drives the wishlist detail screen by fetching one wishlist, its covers and its route plan and
 * publishing them as a single WishlistDetailUiState through uiState. Edits such as update,
 * reorder, visibility, adding or removing places and covers go through mutations or repository and
 * are then followed by load or refresh. Integer counters keep asynchronous results in order:
 * detailFetchEpoch lets only the newest detail fetch write, visitEpoch lets only the newest visit
 * scoring publish, and removalToken tells undo notices apart. Place removal is optimistic:
 * stageRemoval hides a place, undoRemoval puts it back, and commitRemoval or flushPendingRemoval
 * sends it, while presented and keepingAwaitedPlaces reconcile each fetched detail with the
 * pending removal and with places just added. The photo deck reads and writes its cards through
 * the WishlistPhotoDeckSource overrides, which hand the work to a WishlistVisitTracker.
 */
package com.sysatra.feature.wishlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.model.WishlistDetailDto
import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.core.model.WishlistRouteDto
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.timeline.NearbyDeviceLocationClient
import com.sysatra.feature.wishlist.domain.WishlistAddKind
import com.sysatra.feature.wishlist.domain.WishlistAddNearbyPlace
import com.sysatra.feature.wishlist.domain.WishlistBoundPlace
import com.sysatra.feature.wishlist.domain.WishlistCategory
import com.sysatra.feature.wishlist.domain.WishlistCityEntry
import com.sysatra.feature.wishlist.domain.WishlistCoverBaseline
import com.sysatra.feature.wishlist.domain.WishlistCoverEditorSeed
import com.sysatra.feature.wishlist.domain.WishlistCoverPhoto
import com.sysatra.feature.wishlist.domain.WishlistCoverReview
import com.sysatra.feature.wishlist.domain.WishlistGeoPoint
import com.sysatra.feature.wishlist.domain.WishlistGpsStill
import com.sysatra.feature.wishlist.domain.WishlistModerationWatch
import com.sysatra.feature.wishlist.domain.WishlistPendingRemoval
import com.sysatra.feature.wishlist.domain.WishlistPhotoDeckEffect
import com.sysatra.feature.wishlist.domain.WishlistPlaceSearchOutcome
import com.sysatra.feature.wishlist.domain.WishlistPlaceSubmission
import com.sysatra.feature.wishlist.domain.coverIdsAfterMoveUp
import com.sysatra.feature.wishlist.domain.coverIdsAfterRemoval
import com.sysatra.feature.wishlist.domain.includingPlace
import com.sysatra.feature.wishlist.domain.validateWishlistDraft
import com.sysatra.feature.wishlist.domain.validateWishlistPlace
import com.sysatra.feature.wishlist.domain.wishlistCitySubmission
import com.sysatra.feature.wishlist.domain.wishlistCoverRestoredSelection
import com.sysatra.feature.wishlist.domain.wishlistCoverReview
import com.sysatra.feature.wishlist.domain.wishlistDefaultAddKind
import com.sysatra.feature.wishlist.domain.wishlistHidePlace
import com.sysatra.feature.wishlist.domain.wishlistModerationStatusRefresh
import com.sysatra.feature.wishlist.domain.wishlistNearbyPlaces
import com.sysatra.feature.wishlist.domain.wishlistPlaceSearchOutcome
import com.sysatra.feature.wishlist.domain.wishlistPoiUpstreamFailure
import com.sysatra.feature.wishlist.domain.wishlistRestorePlace
import com.sysatra.feature.wishlist.domain.wishlistRouteDrawPlan
import com.sysatra.feature.wishlist.domain.wishlistRouteFingerprint
import com.sysatra.feature.wishlist.domain.wishlistServerNotice
import com.sysatra.feature.wishlist.domain.wishlistVisitLights
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The WishlistPhotoDeckSource overrides near the end of the class delegate to tracker, so the deck
 * and the visit lights on this screen work from the same stills and signals.
 */
@HiltViewModel
class WishlistDetailViewModel @Inject constructor(
    internal val repository: SysaTraRepository,
    private val footprint: WishlistLocalFootprint,
    private val photoLinks: WishlistPhotoLinks,
    private val mutations: WishlistMutations,
    internal val manualVisits: WishlistManualVisitStore,
    private val autoBind: WishlistPhotoAutoBindRunner,
    private val location: NearbyDeviceLocationClient,
    private val cityIndex: WishlistCityIndexStore,
    private val weChatShare: WishlistWeChatShareRunner,
) : ViewModel(), WishlistPhotoDeckSource {
    /**
     * Set by load and read by almost every action. While it is null, update, reorderRoute,
     * deleteList, addPlace, stageRemoval, refresh, the cover calls and saveBlurb return without
     * doing anything.
     */
    private var wishlistId: String? = null
    /**
     * Internal, so other code in the module can write it. Every write in this class goes through
     * update, which applies its lambda to the latest value, so coroutines that finish in any order
     * do not drop each other's fields.
     */
    internal val _uiState = MutableStateFlow(WishlistDetailUiState())
    val uiState: StateFlow<WishlistDetailUiState> = _uiState.asStateFlow()
    /**
     * Ids of places known locally that a fetched detail may not contain yet.
     * [keepingAwaitedPlaces] carries each one forward from the previous detail until a
     * fetched place list contains it.
     */
    private val placesAwaitingFetch = linkedSetOf<String>()
    /**
     * The trailing lambda gives the tracker the items of the repository's hotel history catalog
     * each time the tracker calls it.
     */
    private val tracker = WishlistVisitTracker(footprint, photoLinks, manualVisits, autoBind) {
        repository.hotelHistoryCatalog().items
    }
    /**
     * Bumped by every publishVisits call and by every later manual-visit revision. publishVisits
     * drops its scored result if this value changed while the scoring ran.
     */
    private var visitEpoch = 0
    /**
     * Re-synced with the newest detail by watchModeration each time a fetched detail is applied.
     */
    private val moderationWatch = WishlistModerationWatch()
    /** Place ids whose removal is being committed; a second commit for the same place is skipped. */
    private val removalCommits = mutableSetOf<String>()
    /**
     * Removal commits are launched here, not in viewModelScope. The lifetime of this scope is
     * whatever WishlistRemovalCommitScope gives it.
     */
    private val removalCommitsScope = WishlistRemovalCommitScope()
    /**
     * Ids the user has undone. commitRemoval consumes a matching entry and returns, so a commit
     * arriving after an undo does nothing. stageRemoval clears the id when the same place is
     * staged again.
     */
    private val undoneRemovals = mutableSetOf<String>()
    /**
     * Incremented per staged removal, so each WishlistRemovalNotice has a distinct token even when
     * the same place is removed, undone and removed again.
     */
    private var removalToken = 0L
    /**
     * load, refresh and commitRemovalNow capture this value and apply their fetched detail only if
     * it has not changed. addPlace and stageRemoval bump it only to make fetches already in flight
     * stale, so those fetches cannot overwrite the optimistic edit.
     */
    private var detailFetchEpoch = 0
    /**
     * At most one removal is staged at a time; staging a different place commits the previous one
     * first.
     */
    private var pendingRemoval: WishlistPendingRemoval? = null
    /**
     * Blocks a second share while one is running. It is cleared in finally on every exit path.
     */
    private var sharingWeChat = false

    init {
        viewModelScope.launch {
            // drop(1) skips the first value the flow emits on collection, so only later revisions
            // clear the tracker's manual evidence. Bumping visitEpoch makes any scoring already in
            // flight discard its result.
            manualVisits.revision.drop(1).collect {
                tracker.invalidateManualEvidence()
                visitEpoch += 1
            }
        }
    }

    fun wechatShareAvailable(): Boolean = weChatShare.isAvailable()

    fun canSharePlaceLocation(): Boolean = weChatShare.canSharePlaceLocation()

    fun sharePlaceLocation(place: WishlistPlaceDto, failureMessage: String) {
        // Each of these early returns is silent. It happens when sharing is unsupported, a share
        // is already running, or the place has no points, and no error message is set.
        if (!canSharePlaceLocation() || sharingWeChat || place.points.isEmpty()) return
        viewModelScope.launch {
            try {
                sharingWeChat = true
                // Short pause before handing the place to the share runner.
                delay(280)
                weChatShare.sharePlaceLocation(place)
            } catch (error: CancellationException) {
                // The flag is cleared and the exception rethrown, so a cancelled share ends as
                // cancelled instead of showing failureMessage. The finally block clears the flag
                // again as well.
                sharingWeChat = false
                throw error
            } catch (_: Exception) {
                // Any other failure shows the caller's failureMessage, not the exception's own
                // message.
                _uiState.update { it.copy(errorMessage = failureMessage) }
            } finally {
                sharingWeChat = false
            }
        }
    }

    fun shareToWeChat(failureMessage: String) {
        val detail = _uiState.value.detail ?: return
        // Only public wishlists are shared; for a private one the call returns silently.
        if (!detail.isPublic || sharingWeChat) return
        // Read before launching, so the share uses the visited count from the moment of the tap
        // even if visits are republished meanwhile.
        val visitedCount = _uiState.value.visitedCount
        viewModelScope.launch {
            try {
                sharingWeChat = true
                weChatShare.share(detail, visitedCount)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                _uiState.update { it.copy(errorMessage = failureMessage) }
            } finally {
                sharingWeChat = false
            }
        }
    }

    /** Updates one wishlist from a user-edited draft; validation runs before the network call. */
    fun update(
        name: String,
        description: String,
        category: WishlistCategory,
        isRouteEnabled: Boolean,
    ) {
        val id = wishlistId ?: return
        // A draft that fails validation only sets fieldError and never reaches the network or
        // touches saving.
        validateWishlistDraft(name, description, category.wire)?.let { message ->
            _uiState.update { it.copy(fieldError = message) }
            return
        }
        viewModelScope.launch {
            // errorMessage is cleared at the start so an older error does not stay on screen while
            // the save runs.
            _uiState.update { it.copy(saving = true, errorMessage = null) }
            val result = runCatching {
                mutations.update(
                    id,
                    wishlistWriteRequest(name, description, category.wire, isRouteEnabled),
                )
            }
            // savedToken goes up by one per successful save, so observers get a new value even
            // when the rest of the state ends up equal. The reload follows after saving is
            // cleared.
            if (result.isSuccess) {
                _uiState.update {
                    it.copy(saving = false, errorMessage = null, savedToken = it.savedToken + 1)
                }
                load(id)
            }
            // On failure, saving is cleared by reportFailure, which also chooses between quota,
            // server notice and plain message.
            result.exceptionOrNull()?.let(::reportFailure)
        }
    }

    /**
     * Makes id the current wishlist and fetches its detail, route and covers. The detail is
     * applied only if no newer fetch started meanwhile, but the covers step runs after either
     * outcome.
     */
    fun load(id: String) {
        wishlistId = id
        // Taken before launching, so any load, refresh, add, staged removal or removal commit
        // started after this call makes this result stale.
        val epoch = nextDetailFetch()
        viewModelScope.launch {
            _uiState.update {
                it.copy(loading = true, errorMessage = null)
            }
            // Start the route call first so it does not wait behind the detail request.
            val routeCall = prefetchRoute(id) {
                repository.getMyWishlistRoute(id)
            }
            // This request runs while the prefetched route, if any, is already in flight as a
            // child of this coroutine.
            val result = runCatching { repository.getMyWishlist(id) }
            result.fold(
                onSuccess = { detail ->
                    // A newer load has started; drop this result.
                    if (!detailFetchIsCurrent(epoch)) {
                        // A stale load also cancels its route prefetch so its result is never
                        // applied.
                        routeCall?.cancel()
                        return@fold
                    }
                    manualVisits.load()
                    val incomingDetail = keepingAwaitedPlaces(
                        presented(detail),
                        _uiState.value.detail,
                    )
                    _uiState.update {
                        it.copy(
                            detail = incomingDetail,
                            loading = false,
                            // A cover picked for a different wishlist must not stick
                            // around on this one.
                            localCoverUri = it.localCoverUri.takeIf { _ ->
                                it.detail?.id == incomingDetail.id
                            },
                        )
                    }
                    publishVisits(incomingDetail)
                    refreshLocalVisits()
                    watchModeration(detail)
                    launch {
                        // This runs in a child coroutine so the covers request below does not wait
                        // on the route. routeCall is reused when present, and the lambda is the
                        // fallback fetch when no prefetch was started.
                        applyOpenedRoute(detail, routeCall) { repository.getMyWishlistRoute(detail.id) }
                    }
                },
                onFailure = { e ->
                    routeCall?.cancel()
                    if (!detailFetchIsCurrent(epoch)) return@fold
                    _uiState.update { s ->
                        s.copy(
                            loading = false,
                            errorMessage = e.message,
                        )
                    }
                },
            )
            // Covers are secondary — a failed covers load leaves the current covers as they are.
            runCatching { repository.listWishlistCovers(id) }.onSuccess { response ->
                // Covers fetched for a wishlist that is no longer loaded are dropped.
                if (wishlistId != id) return@onSuccess
                // Covers are replaced wholesale with the server's list.
                _uiState.update { s ->
                    s.copy(covers = response.items)
                }
            }
        }
    }

    /**
     * onSaved runs after saving is cleared and before the reload starts; on failure it is never
     * called.
     */
    fun reorderRoute(placeIds: List<String>, onSaved: () -> Unit) {
        val id = wishlistId ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(saving = true, errorMessage = null) }
            runCatching { mutations.reorderPlaces(id, placeIds) }
                .onSuccess {
                    _uiState.update { it.copy(saving = false) }
                    onSaved()
                    load(id)
                }
                .onFailure(::reportFailure)
        }
    }

    /**
     * On success deleted is set for the screen, and no reload follows because the list is gone.
     */
    fun deleteList(detachFollowers: Boolean) {
        val id = wishlistId ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(saving = true, errorMessage = null) }
            runCatching { mutations.delete(id, detachFollowers) }
                .onSuccess { _uiState.update { it.copy(saving = false, deleted = true) } }
                .onFailure(::reportFailure)
        }
    }

    /** The add-place kind to preselect for the loaded route's places. */
    fun defaultAddKind(): WishlistAddKind =
        wishlistDefaultAddKind(_uiState.value.detail?.places.orEmpty())

    /** City search over the city index. */
    fun searchCities(query: String) = cityIndex.index.search(query)
    /**
     * Delegates to the city index with the given entry.
     */
    fun latinNameCollides(entry: WishlistCityEntry) = cityIndex.index.latinNameCollides(entry)

    /** Bound places from the photo links. */
    suspend fun boundPlaces(): List<WishlistBoundPlace> = photoLinks.boundPlaces()

    /** The device's coordinate, or null when it can't be resolved. */
    suspend fun deviceCoordinate(): WishlistGeoPoint? =
        location.requestCoordinate().getOrNull()?.let { WishlistGeoPoint(it.latitude, it.longitude) }

    /**
     * POI search, biased when both coordinates are given. An upstream failure
     * with coordinates falls back to one text-only retry.
     */
    @Throws(ApiException::class)
    suspend fun searchAddPlaces(
        query: String,
        latitude: Double?,
        longitude: Double?,
    ): WishlistPlaceSearchOutcome {
        // A query that trims to nothing returns Empty without any network call.
        val trimmed = query.trim()
        if (trimmed.isEmpty()) return WishlistPlaceSearchOutcome.Empty
        // The fourth argument is null here, while nearbyAddPlaces passes 3000 in the same slot.
        val first = runCatching { repository.searchPOIs(latitude, longitude, trimmed, null) }
            .recoverCatching { error ->
                if (latitude != null && longitude != null &&
                    error is ApiException &&
                    wishlistPoiUpstreamFailure(error.code, error.structuredErrorCode ?: error.message)
                ) {
                    // The retry happens only when both coordinates were given, the error is an
                    // ApiException, and wishlistPoiUpstreamFailure accepts its code together with
                    // structuredErrorCode, or with the message when that code is null. For
                    // example, " cafe " with coordinates that fail upstream is retried as
                    // searchPOIs(null, null, "cafe", null). Any other error, or a failed retry, is
                    // rethrown by getOrThrow.
                    repository.searchPOIs(null, null, trimmed, null)
                } else {
                    throw error
                }
            }
            .getOrThrow()
        return wishlistPlaceSearchOutcome(first.items, first.hints)
    }

    /** Nearby places around the given coordinate. */
    suspend fun nearbyAddPlaces(latitude: Double, longitude: Double): List<WishlistAddNearbyPlace> {
        // No query text is sent. wishlistNearbyPlaces also gets the request coordinates along with
        // the returned items.
        val page = repository.searchPOIs(latitude, longitude, null, 3000)
        return wishlistNearbyPlaces(page.items, latitude, longitude)
    }

    fun addPlace(
        submission: WishlistPlaceSubmission,
        onAdded: () -> Unit,
        onFailed: (String) -> Unit,
    ) {
        val id = wishlistId ?: return
        // A validation failure only sets placeError and calls onFailed with no message; nothing is
        // sent and saving is untouched.
        validateWishlistPlace(submission)?.let { error ->
            _uiState.update { it.copy(placeError = error) }
            onFailed("")
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(saving = true, errorMessage = null, placeError = null) }
            runCatching {
                mutations.addPlace(id, submission.toWriteRequest())
            }.onSuccess { added ->
                if (added.id.isNotBlank()) placesAwaitingFetch += added.id
                // This makes any load or refresh started before the add stale, so it cannot
                // replace the detail with one that lacks the new place.
                nextDetailFetch()
                _uiState.update { state ->
                    state.copy(
                        detail = state.detail?.includingPlace(added) ?: state.detail,
                        refreshing = false,
                        saving = false,
                        placeError = null,
                    )
                }
                onAdded()
                // The reload starts after onAdded. Its result keeps the added place through
                // placesAwaitingFetch until the server lists it.
                load(id)
            }.onFailure { throwable ->
                val quota = wishlistQuotaRecoveryOf(throwable)
                if (quota != null) {
                    _uiState.update { it.copy(saving = false, errorMessage = null, quota = quota) }
                    onFailed("")
                } else {
                    _uiState.update { it.copy(saving = false, errorMessage = null) }
                    onFailed(throwable.message.orEmpty())
                }
            }
        }
    }

    /**
     * Cities use the same path as places through wishlistCitySubmission, including validation,
     * quota handling and the reload.
     */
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
        // A blank name returns without calling either callback.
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
        // If a different place is already pending, it is committed at once. Staging the same place
        // again simply replaces the pending entry.
        pendingRemoval?.takeIf { it.place.id != place.id }?.let { previous ->
            pendingRemoval = null
            commitRemovalNow(id, previous)
        }
        // wishlistHidePlace returns the visible places together with the staged removal. When it
        // yields no staged removal, the call ends with nothing changed.
        val outcome = wishlistHidePlace(detail.places, place.id)
        val staged = outcome.second ?: return
        pendingRemoval = staged
        // This clears a leftover undo mark for the place, so the commit for this new staging is
        // not swallowed.
        undoneRemovals.remove(place.id)
        // The place is no longer awaited, so keepingAwaitedPlaces will not bring it back from a
        // previous detail.
        placesAwaitingFetch.remove(place.id)
        removalToken += 1
        // A detail fetched before the hide is made stale so it cannot overwrite the optimistic
        // list.
        nextDetailFetch()
        val notice = WishlistRemovalNotice(
            token = removalToken,
            placeId = place.id,
            placeName = place.displayName,
        )
        // loading and refreshing are cleared here because the fetches that would have cleared them
        // were just invalidated.
        _uiState.update {
            it.copy(
                detail = detail.copy(places = outcome.first),
                loading = false,
                refreshing = false,
                removalNotice = notice,
            )
        }
    }

    fun undoRemoval(placeId: String) {
        val staged = pendingRemoval ?: return
        // Only the currently pending place can be undone; any other id is ignored.
        if (staged.place.id != placeId) return
        pendingRemoval = null
        undoneRemovals += placeId
        _uiState.update { state ->
            val detail = state.detail ?: return@update state.copy(removalNotice = null)
            state.copy(
                detail = detail.copy(places = wishlistRestorePlace(detail.places, staged)),
                removalNotice = null,
            )
        }
    }

    fun commitRemoval(placeId: String) {
        // A commit for a place the user already undid consumes the undo mark and sends nothing.
        if (placeId in undoneRemovals) {
            undoneRemovals.remove(placeId)
            return
        }
        val staged = pendingRemoval ?: return
        // A commit for a place that is no longer the pending one is ignored.
        if (staged.place.id != placeId) return
        val id = wishlistId ?: return
        pendingRemoval = null
        _uiState.update { it.copy(removalNotice = null) }
        commitRemovalNow(id, staged)
    }

    fun flushPendingRemoval() {
        // Commits whatever removal is staged, without checking a place id.
        val staged = pendingRemoval ?: return
        val id = wishlistId ?: return
        pendingRemoval = null
        _uiState.update { it.copy(removalNotice = null) }
        commitRemovalNow(id, staged)
    }

    // MARK: - Covers

    fun removeCover(coverId: String) = replaceCovers(
        coverIdsAfterRemoval(_uiState.value.covers.map { it.id }, coverId),
    )

    /**
     * index is a position in the current covers list. The new id order is computed locally, and
     * the whole list is then sent.
     */
    fun moveCoverUp(index: Int) = replaceCovers(
        coverIdsAfterMoveUp(_uiState.value.covers.map { it.id }, index),
    )

    /**
     * On success the server's returned covers replace the local ones. On failure the covers stay
     * as they were and the exception's message is shown directly, without the quota or
     * server-notice handling of reportFailure.
     */
    private fun replaceCovers(ids: List<String>) {
        val id = wishlistId ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(saving = true, errorMessage = null) }
            runCatching { repository.replaceWishlistCovers(id, ids) }
                .onSuccess { response ->
                    _uiState.update { it.copy(covers = response.items, saving = false) }
                }
                .onFailure { error ->
                    _uiState.update { it.copy(saving = false, errorMessage = error.message) }
                }
        }
    }

    /**
     * Works like the detail half of load, but it sets refreshing instead of loading, leaves covers
     * alone, and gets the route through refreshRoute without a prefetch.
     */
    fun refresh() {
        val id = wishlistId ?: return
        // The epoch is taken before launching so any later fetch or optimistic edit makes this
        // result stale.
        val epoch = nextDetailFetch()
        viewModelScope.launch {
            _uiState.update { it.copy(refreshing = true) }
            runCatching { repository.getMyWishlist(id) }
                .onSuccess { payload ->
                    // A newer fetch has started; its result wins.
                    if (!detailFetchIsCurrent(epoch)) return@onSuccess
                    manualVisits.load()
                    val detail = keepingAwaitedPlaces(presented(payload), _uiState.value.detail)
                    // A successful refresh also clears any earlier errorMessage.
                    _uiState.update { it.copy(detail = detail, refreshing = false, errorMessage = null) }
                    publishVisits(detail)
                    refreshLocalVisits()
                    refreshRoute(payload)
                    watchModeration(payload)
                }
                .onFailure { error ->
                    if (!detailFetchIsCurrent(epoch)) return@onFailure
                    _uiState.update { it.copy(refreshing = false, errorMessage = error.message) }
                }
        }
    }

    fun setVisibility(isPublic: Boolean) {
        val id = wishlistId ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(saving = true, errorMessage = null) }
            runCatching { mutations.setVisibility(id, isPublic) }
                .onSuccess { _ ->
                    _uiState.update { it.copy(saving = false) }
                    // The reload starts only after the visibility change succeeds; on failure
                    // reportFailure handles the error.
                    load(id)
                }
                .onFailure { error -> reportFailure(error) }
        }
    }

    /**
     * Exceptions from updateBlurb reach the caller. The call returns silently when there is no id,
     * no detail, or no place with placeId.
     */
    suspend fun saveBlurb(placeId: String, blurb: String) {
        val id = wishlistId ?: return
        val places = _uiState.value.detail?.places ?: return
        val place = places.firstOrNull { it.id == placeId } ?: return
        val updated = mutations.updateBlurb(id, place, blurb)
        // Only the blurb from the server's response is copied onto the matching place in the
        // latest state, so other changes made meanwhile are kept.
        _uiState.update { state ->
            val detail = state.detail ?: return@update state
            state.copy(
                detail = detail.copy(
                    places = detail.places.map { if (it.id == placeId) it.copy(blurb = updated.blurb) else it },
                ),
            )
        }
    }

    suspend fun loadCoverEditor(places: List<WishlistPlaceDto>): WishlistCoverEditorSeed {
        val id = wishlistId ?: return WishlistCoverEditorSeed()
        val response = repository.listWishlistCovers(id)
        // Covers are walked by position. For example, covers c2 (position 1, asset A), c1
        // (position 0, asset B) and c3 (position 2, blank asset) give assetIds [B, A] and
        // coverIdByAsset {B: c1, A: c2}, while c3 is skipped.
        val covers = response.items.sortedBy { it.position }
        val coverIdByAsset = LinkedHashMap<String, String>()
        val baseline = ArrayList<WishlistCoverBaseline>()
        val reviewByAsset = LinkedHashMap<String, WishlistCoverReview>()
        val assetIds = ArrayList<String>()
        for (cover in covers) {
            // Covers without a client asset id cannot be matched back to a local photo.
            if (cover.clientAssetId.isBlank()) continue
            // When two covers share an asset id, the maps keep the first one by position, while
            // assetIds and baseline keep both entries.
            coverIdByAsset.putIfAbsent(cover.clientAssetId, cover.id)
            assetIds.add(cover.clientAssetId)
            val review = wishlistCoverReview(cover.reviewStatus)
            baseline.add(WishlistCoverBaseline(cover.clientAssetId, review))
            // baseline records every cover even when wishlistCoverReview returns null, but
            // reviewByAsset only gets non-null reviews.
            if (review != null) {
                reviewByAsset.putIfAbsent(cover.clientAssetId, review)
            }
        }
        // Photos are looked up by the poiIds of the places passed in, not from the loaded detail.
        val photos = photoLinks.placeCoverPhotos(places.map { it.poiId })
        return WishlistCoverEditorSeed(
            photos,
            wishlistCoverRestoredSelection(assetIds),
            coverIdByAsset,
            baseline,
            reviewByAsset,
        )
    }

    suspend fun loadCoverLibrary(): List<WishlistCoverPhoto> = photoLinks.libraryCoverPhotos()

    suspend fun saveCoverSelection(
        orderedAssetIds: List<String>,
        existingCoverIdByAsset: Map<String, String>,
        jpegByAsset: Map<String, ByteArray>,
    ) {
        val id = wishlistId ?: return
        val coverIds = ArrayList<String>()
        // At most 99 covers are kept; already uploaded ones are reused, the rest are uploaded.
        for (assetId in wishlistCoverRestoredSelection(orderedAssetIds).take(99)) {
            val existing = existingCoverIdByAsset[assetId]
            if (!existing.isNullOrBlank()) {
                coverIds.add(existing)
                continue
            }
            // A selected asset with no existing cover and no JPEG throws IllegalStateException.
            // This stops the loop before replaceWishlistCovers, and covers uploaded earlier in the
            // loop are not rolled back by this method.
            val jpeg = jpegByAsset[assetId] ?: error("cover image unreadable")
            coverIds.add(repository.uploadWishlistCover(id, jpeg, assetId).id)
        }
        // The server gets the final ordered id list, and the covers it returns become the shown
        // covers.
        val response = repository.replaceWishlistCovers(id, coverIds)
        // A failed reload keeps the current detail.
        val detail = runCatching { repository.getMyWishlist(id) }.getOrNull()
            ?.let { keepingAwaitedPlaces(presented(it), _uiState.value.detail) }
        // This write does not check detailFetchEpoch.
        _uiState.update { it.copy(detail = detail ?: it.detail, covers = response.items) }
    }

    /**
     * Each of the three clear calls resets one field and leaves the others alone.
     */
    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    fun clearQuota() {
        _uiState.update { it.copy(quota = null) }
    }

    fun clearFieldError() {
        _uiState.update { it.copy(fieldError = null) }
    }

    fun toggleManualVisit(placeId: String) {
        val place = _uiState.value.detail?.places?.firstOrNull { it.id == placeId } ?: return
        val visit = _uiState.value.visits[placeId]
        // Only places with a visit entry whose manualToggleable is true can be toggled. Any other
        // id returns with nothing done.
        if (visit == null || !visit.manualToggleable) return
        viewModelScope.launch {
            // This calls the two-argument toggleManualVisit, a different function from this one.
            // refresh runs only after it returns.
            toggleManualVisit(visit, place)
            refresh()
        }
    }

    /**
     * The deck's row cards come straight from the tracker.
     */
    override suspend fun rowEntryCards(
        place: WishlistPlaceDto,
        snapshot: List<WishlistGpsStill>,
        unbound: Boolean,
    ): List<WishlistGpsStill> = tracker.rowEntryCards(place, snapshot, unbound)

    override suspend fun deckCards(place: WishlistPlaceDto): List<WishlistGpsStill> {
        // With no detail loaded, the deck gets no cards.
        val detail = _uiState.value.detail ?: return emptyList()
        return tracker.unboundCards(detail, place)
    }

    /**
     * Persisting a deck effect is handed to the tracker, which returns the id set.
     */
    override suspend fun persistDeckEffect(
        place: WishlistPlaceDto,
        effect: WishlistPhotoDeckEffect,
        undoing: Boolean,
        restoreIds: Set<String>,
    ): Set<String> = tracker.persist(place, effect, undoing, restoreIds)

    /**
     * Deleted media ids are passed to the tracker, which returns the id list.
     */
    override suspend fun deckPhotosDeleted(
        mediaIds: List<Long>,
        confirmed: Boolean,
    ): List<Long> = tracker.photosDeleted(mediaIds, confirmed)

    /**
     * The tracker is refreshed even when the detail is null, but visits are republished only when
     * a detail exists.
     */
    override fun deckClosed() {
        viewModelScope.launch {
            val detail = _uiState.value.detail
            tracker.refresh(detail)
            if (detail != null) {
                publishVisits(detail)
            }
        }
    }

    /**
     * 이 상세의 심사 상태를 주기적으로 다시 받아, 화면이 아직 같은 상세를 보이고 있을 때만
     * 갱신된 상세로 갈음한다.
     */
    private fun watchModeration(detail: WishlistDetailDto) {
        val id = detail.id
        // The block passes three lambdas to wishlistModerationStatusRefresh: current yields the
        // shown detail only while it still has this id, fetch reloads it, and apply writes the
        // result back.
        moderationWatch.sync(viewModelScope, detail) {
            wishlistModerationStatusRefresh(
                current = { _uiState.value.detail?.takeIf { it.id == id } },
                fetch = { repository.getMyWishlist(id) },
                apply = { fresh ->
                    _uiState.update { state ->
                        if (state.detail?.id != id) {
                            state
                        } else {
                            // Only presented is applied, so a pending removal stays hidden.
                            // keepingAwaitedPlaces is not applied to this result.
                            state.copy(detail = presented(fresh))
                        }
                    }
                },
            )
        }
    }

    /** 경로를 그리는 상세면 캐시나 서버에서 경로 계획을 얻어 상태에 싣는다. */
    private fun refreshRoute(detail: WishlistDetailDto) {
        // A detail without a route clears any route left from an earlier state.
        if (!detail.isRouteEnabled) {
            _uiState.update { it.copy(route = null) }
            return
        }
        // The fingerprint is built from the places and routeKind, with a null routeKind treated as
        // "". A change to either one means a cached plan no longer applies.
        val fingerprint = wishlistRouteFingerprint(detail.places, detail.routeKind.orEmpty())
        if (WishlistRouteCache.holds(detail.id, fingerprint)) {
            _uiState.update { it.copy(route = WishlistRouteCache.recall(detail.id, fingerprint)) }
            loadRoutePhotos(detail) // 장소사진은 캐시 적중 때도 다시 받는다.
            return
        }
        // 경로 조회와 별개로 장소사진을 먼저 받기 시작한다.
        loadRoutePhotos(detail)
        viewModelScope.launch {
            val plan = try {
                wishlistRouteDrawPlan(repository.getMyWishlistRoute(detail.id))
            } catch (cause: Exception) {
                // Cancellation is rethrown so the coroutine ends normally. Any other failure
                // clears the route instead of keeping a plan for a different place set.
                if (cause is CancellationException) throw cause else {
                    _uiState.update { it.copy(route = null) }
                    return@launch
                }
            }
            // 조회가 도착한 사이 장소 구성이 바뀌었다면 낡은 계획은 버린다.
            if (!routeFingerprintMatches(fingerprint)) return@launch
            WishlistRouteCache.store(detail.id, fingerprint, plan)
            _uiState.update { it.copy(route = plan) }
        }
    }

    /**
     * 시드 요약이 경로를 그리는 위시리스트일 때만 경로를 미리 조회해 둔다.
     * 시드가 없거나 경로를 그리지 않으면 null.
     */
    private fun CoroutineScope.prefetchRoute(
        id: String,
        fetch: suspend () -> WishlistRouteDto,
    ): Deferred<Result<WishlistRouteDto>>? {
        // The seed is only peeked here. Without a seed, or when the seed says the route is off, no
        // prefetch starts and applyOpenedRoute fetches later if the real detail enables the route.
        val seed = WishlistDetailSeedStore.peek(id)
        if (seed == null || !seed.isRouteEnabled) return null
        // async is started in the receiver scope, so it is a child of the load coroutine. Wrapping
        // the result in runCatching keeps a failed fetch from failing that parent; the failure is
        // held in the Result instead.
        return async { runCatching { fetch() } }
    }

    /**
     * 연 상세의 경로 계획을 싣는다. 경로를 그리지 않거나 캐시에 있으면 미리 받은 조회는 취소한다.
     * 미리 받은 조회가 없거나 null을 돌려주면 [fetch]로 새로 받고, 실패하면 경로를 비운다.
     */
    suspend fun applyOpenedRoute(
        detail: WishlistDetailDto,
        deferred: Deferred<Result<WishlistRouteDto>>?,
        fetch: suspend () -> WishlistRouteDto,
    ) {
        // Checks route enablement on the real detail, because the seed used for the prefetch may
        // have disagreed.
        if (!detail.isRouteEnabled) {
            deferred?.cancel()
            _uiState.update { it.copy(route = null) }
            return
        }
        val fingerprint = wishlistRouteFingerprint(detail.places, detail.routeKind.orEmpty())
        // On a cache hit, the prefetch is cancelled and its result is never read.
        if (WishlistRouteCache.holds(detail.id, fingerprint)) {
            deferred?.cancel()
            _uiState.update { it.copy(route = WishlistRouteCache.recall(detail.id, fingerprint)) }
            loadRoutePhotos(detail) // 장소사진은 캐시 적중 때도 다시 받는다.
            return
        }
        loadRoutePhotos(detail)
        val route = try {
            // A failed prefetch is rethrown by getOrThrow and lands in the catch below, so fetch
            // is not tried again. fetch runs only when no prefetch was started.
            val prefetched = deferred?.await()?.getOrThrow()
            prefetched ?: run {
                fetch()
            }
        } catch (cause: Exception) {
            if (cause is CancellationException) throw cause else {
                _uiState.update { it.copy(route = null) }
                return
            }
        }
        // This drops the plan if the shown places changed while the route call was in flight. Only
        // a matching plan is cached and applied.
        if (!routeFingerprintMatches(fingerprint)) return
        val plan = wishlistRouteDrawPlan(route)
        WishlistRouteCache.store(detail.id, fingerprint, plan)
        _uiState.update { it.copy(route = plan) }
    }

    /** poiId가 있는 장소들의 장소 id → poiId 맵으로 사진 uri를 받아 routePhotos에 싣는다. */
    private fun loadRoutePhotos(detail: WishlistDetailDto) {
        viewModelScope.launch {
            // Places with a blank poiId are left out of the map. If place ids repeat, associate
            // keeps the last one.
            val idByPlace = detail.places.filter { it.poiId.isNotBlank() }.associate { it.id to it.poiId }
            // The result replaces routePhotos wholesale, with no check that this detail is still
            // the one shown.
            val photos = photoLinks.routePhotoUris(idByPlace)
            _uiState.update { it.copy(routePhotos = photos) }
        }
    }

    /**
     * Carries every awaited place that [current] lacks over from [previous], the detail
     * shown before this update. Awaited places that [current] already contains are
     * dropped from [placesAwaitingFetch].
     */
    private fun keepingAwaitedPlaces(
        current: WishlistDetailDto,
        previous: WishlistDetailDto?,
    ): WishlistDetailDto {
        // A different wishlist, or nothing shown before, resets the awaited set.
        if (previous == null || previous.id != current.id) {
            // Whatever was awaited belonged to another wishlist (or nothing was shown).
            placesAwaitingFetch.clear()
            return current
        }
        if (placesAwaitingFetch.isEmpty()) return current
        var result = current
        val resolved = mutableListOf<String>()
        // For example, if p9 is awaited and the new detail lacks it while the previous one has it,
        // p9 is inserted and stays awaited. When a later fetch lists p9, it is dropped from the
        // set. If neither detail has it, it stays awaited unchanged.
        for (placeId in placesAwaitingFetch) {
            if (current.places.any { it.id == placeId }) {
                resolved += placeId
                continue
            }
            val carried = previous.places.firstOrNull { it.id == placeId } ?: continue
            result = result.includingPlace(carried)
        }
        // Ids are removed only after the loop, because removing them while iterating the set would
        // throw ConcurrentModificationException.
        if (resolved.isNotEmpty()) placesAwaitingFetch.removeAll(resolved.toSet())
        return result
    }

    private fun nextDetailFetch(): Int {
        // Returns the new value, which callers keep and later compare using detailFetchIsCurrent.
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
        // Destructuring takes only the first component, the visible places; the staged-removal
        // part is ignored.
        val (places) = wishlistHidePlace(detail.places, pending.place.id)
        return detail.copy(places = places)
    }

    /**
     * Whether [expected] matches the route fingerprint of the detail now on screen,
     * with any pending removal restored.
     */
    private fun routeFingerprintMatches(expected: String): Boolean {
        // With no detail shown, this returns false, so a route plan is discarded.
        val detail = _uiState.value.detail ?: return false
        // Route fingerprints are computed from server details that still contain the pending
        // place, so that place is restored here before comparing.
        val presentedPlaces = pendingRemoval?.let { wishlistRestorePlace(detail.places, it) } ?: detail.places
        return wishlistRouteFingerprint(presentedPlaces, detail.routeKind ?: "") == expected
    }

    private fun commitRemovalNow(wishlistId: String, pending: WishlistPendingRemoval) {
        // add returns false when a commit for this place is already running, so the second one is
        // skipped.
        if (!removalCommits.add(pending.place.id)) return
        // This makes every fetch started earlier stale. Any fetch started later in turn makes this
        // commit's refresh stale.
        val fetchEpoch = nextDetailFetch()
        removalCommitsScope.launch {
            val commitError = try {
                mutations.removePlace(wishlistId, pending.place.id)
                null
            } catch (cancelled: CancellationException) {
                // The id is released on cancellation so a later commit for the place can run.
                removalCommits -= pending.place.id
                throw cancelled
            } catch (exception: Exception) {
                // A failed commit releases the id and keeps the exception, so the refresh below
                // still runs and the error can be reported.
                exception.also { removalCommits -= pending.place.id }
            }
            // The wishlist is reloaded whether or not the removal succeeded; the result
            // is applied only while no newer detail fetch has started.
            val refresh = runCatching { repository.getMyWishlist(wishlistId) }
            // The refresh is applied only if it succeeded and no newer fetch or optimistic edit
            // started meanwhile.
            val applied = refresh.isSuccess && detailFetchIsCurrent(fetchEpoch)
            if (applied) {
                val detail = refresh.getOrThrow()
                manualVisits.load()
                // presented uses whatever removal is pending now, which may already be a different
                // place.
                val presentedDetail = keepingAwaitedPlaces(presented(detail), _uiState.value.detail)
                _uiState.update {
                    it.copy(
                        detail = presentedDetail,
                        loading = false,
                        refreshing = false,
                        errorMessage = commitError?.message,
                    )
                }
                publishVisits(presentedDetail)
                refreshLocalVisits()
                refreshRoute(detail)
                watchModeration(detail)
            }
            val cause = refresh.exceptionOrNull()
            // A refresh error is shown only when the commit itself succeeded. If the commit
            // failed, its error takes precedence.
            if (cause != null && commitError == null) _uiState.update { it.copy(errorMessage = cause.message) }
            // A failed commit whose refresh was not applied still reports its error and shows
            // the place again.
            if (!applied && commitError != null) {
                // The place is restored only if the same wishlist is shown and the place is not
                // listed already, so it never appears twice.
                _uiState.update { state ->
                    val shown = state.detail
                        ?.takeIf { d -> d.id == wishlistId && d.places.none { it.id == pending.place.id } }
                        ?.let { d -> d.copy(places = wishlistRestorePlace(d.places, pending)) }
                    state.copy(detail = shown ?: state.detail, errorMessage = commitError.message)
                }
            }
        }
    }

    private fun reportFailure(error: Throwable) {
        // A quota recovery also clears saving, errorMessage and serverNotice.
        wishlistQuotaRecoveryOf(error)?.let { recovery ->
            // A quota recovery replaces whatever else the surface was showing rather than
            // stacking a second, independent message on top of it.
            _uiState.update {
                it.copy(
                    saving = false,
                    errorMessage = null,
                    serverNotice = null,
                    quota = recovery,
                )
            }
            return
        }
        // The server's structured error, when there is one, goes to wishlistServerNotice.
        // errorMessage is used only when no notice results.
        val serverError = (error as? ApiException)?.payload?.error
        val notice = wishlistServerNotice(serverError)
        _uiState.update {
            it.copy(
                saving = false,
                errorMessage = if (notice == null) error.message else null,
                serverNotice = notice,
            )
        }
    }

    /**
     * Scores the visits of [detail] off the main thread and publishes the result,
     * unless a newer run started meanwhile or another wishlist is now on screen.
     */
    internal suspend fun publishVisits(detail: WishlistDetailDto) {
        // The epoch is incremented before scoring. For example, call A takes 5 and call B takes 6,
        // so if A finishes after B started, 5 no longer equals 6 and A's result is dropped.
        val epoch = ++visitEpoch
        // The inputs are captured on the calling thread; only the scoring runs off-main.
        val stills = tracker.stills
        val signals = tracker.signals
        val manual = manualVisits.currentKeys().toSet()
        val scored = withContext(Dispatchers.Default) {
            wishlistVisitLights(detail.places, detail.category, stills, signals, manual)
        }
        // Results are also dropped when a different wishlist is now shown.
        if (epoch != visitEpoch || _uiState.value.detail?.id != detail.id) return
        val lights = scored
        // The anchor is read after scoring, on the calling context, and it fills the two anchor
        // coordinates, which are null when there is no anchor.
        val still = tracker.anchor()
        _uiState.update {
            it.copy(
                visits = lights.byPlaceId,
                visitedCount = lights.visitedCount,
                visitsReady = true,
                anchorLatitude = still?.latitude,
                anchorLongitude = still?.longitude,
            )
        }
    }

    private fun refreshLocalVisits() {
        viewModelScope.launch {
            // The detail is read when the coroutine runs, not when it is launched. With no detail,
            // the tracker is still refreshed but nothing is published.
            val detail = _uiState.value.detail
            tracker.refresh(detail)
            detail?.let { publishVisits(it) }
        }
    }
}
