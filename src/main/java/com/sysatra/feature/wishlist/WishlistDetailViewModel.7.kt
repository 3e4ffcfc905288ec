package com.sysatra.feature.wishlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.model.WishlistDetailDto
import com.sysatra.core.model.WishlistRouteDto
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.wishlist.domain.WishlistModerationWatch
import com.sysatra.feature.wishlist.domain.wishlistModerationStatusRefresh
import com.sysatra.feature.wishlist.domain.wishlistRouteDrawPlan
import com.sysatra.feature.wishlist.domain.wishlistRouteFingerprint
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class WishlistDetailViewModel(
    private val repository: SysaTraRepository,
    private val photoLinks: WishlistPhotoLinks,
) : ViewModel(), WishlistPhotoDeckSource {
    private val _uiState = MutableStateFlow(WishlistDetailUiState())

    private val moderationWatch = WishlistModerationWatch()

    /**
     * 이 상세의 심사 상태를 주기적으로 다시 받아, 화면이 아직 같은 상세를 보이고 있을 때만
     * 갱신된 상세로 갈음한다.
     */
    private fun watchModeration(detail: WishlistDetailDto) {
        val id = detail.id
        moderationWatch.sync(viewModelScope, detail) {
            wishlistModerationStatusRefresh(
                current = { _uiState.value.detail?.takeIf { it.id == id } },
                getOne = { fetchWatchedDetail(id) },
                onUpdated = { fresh ->
                    _uiState.update { state ->
                        if (state.detail?.id != id) {
                            // The screen now shows another detail, so a late refresh for the old
                            // id leaves the state untouched.
                            state
                        } else {
                            state.copy(detail = presented(fresh))
                        }
                    }
                },
            )
        }
    }

    /** 경로를 그리는 상세면 캐시나 서버에서 경로 계획을 얻어 상태에 싣는다. */
    private fun refreshRoute(detail: WishlistDetailDto) {
        if (!detail.isRouteEnabled) {
            _uiState.update { it.copy(routePlan = null) }
            return
        }
        // A null routeKind is fingerprinted the same as an empty one.
        val fingerprint = wishlistRouteFingerprint(detail.places, detail.routeKind.orEmpty())
        if (WishlistRouteCache.holds(detail.id, fingerprint)) {
            _uiState.update { it.copy(routePlan = WishlistRouteCache.recall(detail.id, fingerprint)) }
            loadRoutePhotos(detail) // 장소사진은 캐시 적중 때도 다시 받는다.
            return
        }
        // 경로 조회와 별개로 장소사진을 먼저 받기 시작한다.
        loadRoutePhotos(detail)
        viewModelScope.launch {
            val plan = try {
                wishlistRouteDrawPlan(repository.getMyWishlistRoute(detail.id))
            } catch (cause: Exception) {
                // Cancellation is rethrown so that a cancelled scope is not handled like a failed
                // lookup that clears the route.
                if (cause is CancellationException) throw cause else {
                    _uiState.update { it.copy(routePlan = null) }
                    return@launch
                }
            }
            // 조회가 도착한 사이 장소 구성이 바뀌었다면 낡은 계획은 버린다.
            if (!routeFingerprintMatches(fingerprint)) return@launch
            // The plan is cached only after the fingerprint check, so the cache never holds a plan
            // for a superseded place set.
            WishlistRouteCache.store(detail.id, fingerprint, plan)
            _uiState.update { it.copy(routePlan = plan) }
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
        val seed = WishlistDetailSeedStore.peek(id)
        // This check uses the seed summary, not the loaded detail. applyOpenedRoute checks again
        // and cancels the prefetch if the detail turns out not to draw a route.
        if (seed == null || !seed.isRouteEnabled) return null
        // runCatching keeps a fetch failure inside the Result until the caller awaits it.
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
        if (!detail.isRouteEnabled) {
            deferred?.cancel()
            _uiState.update { it.copy(routePlan = null) }
            return
        }
        val fingerprint = wishlistRouteFingerprint(detail.places, detail.routeKind.orEmpty())
        if (WishlistRouteCache.holds(detail.id, fingerprint)) {
            deferred?.cancel()
            _uiState.update { it.copy(routePlan = WishlistRouteCache.recall(detail.id, fingerprint)) }
            loadRoutePhotos(detail) // 장소사진은 캐시 적중 때도 다시 받는다.
            return
        }
        loadRoutePhotos(detail)
        val route = try {
            // A failed prefetch rethrows here and clears the route without trying fetch.
            // prefetched is null only when no deferred was passed.
            val prefetched = deferred?.await()?.getOrThrow()
            prefetched ?: run {
                fetch()
            }
        } catch (cause: Exception) {
            // Cancellation is rethrown so that a cancelled caller is not handled like a failed
            // lookup that clears the route.
            if (cause is CancellationException) throw cause else {
                _uiState.update { it.copy(routePlan = null) }
                return
            }
        }
        // Any plan that arrives after the place set has changed is dropped.
        if (!routeFingerprintMatches(fingerprint)) return
        val plan = wishlistRouteDrawPlan(route)
        WishlistRouteCache.store(detail.id, fingerprint, plan)
        _uiState.update { it.copy(routePlan = plan) }
    }

    /** poiId가 있는 장소들의 장소 id → poiId 맵으로 사진 uri를 받아 routePhotos에 싣는다. */
    private fun loadRoutePhotos(detail: WishlistDetailDto) {
        viewModelScope.launch {
            // Places with a blank poiId are skipped. If two places share an id, the later one's
            // poiId wins.
            val idByPlace = detail.places.filter { it.poiId.isNotBlank() }.associate { it.id to it.poiId }
            val photos = photoLinks.routePhotoUris(idByPlace)
            _uiState.update { it.copy(routePhotos = photos) }
        }
    }
}
