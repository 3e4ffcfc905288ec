/*
 * Holds the screen state for the list of followed wishlists and exposes it as a read-only
 * StateFlow. Loads run on creation, on every follow-change notification and on pull-to-refresh,
 * and only the most recently started load may write its result. How many items are shown, and the
 * remembered window tied to a search query, are computed by the wishlist domain helpers from the
 * current item count. Unfollow calls track their in-flight ids so that a second tap on the same
 * item does nothing until the first call ends.
 */
package com.sysatra.feature.wishlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.wishlist.domain.wishlistMineAdvance
import com.sysatra.feature.wishlist.domain.wishlistMineShown
import com.sysatra.feature.wishlist.domain.wishlistRememberedShown
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class WishlistFollowedListViewModel @Inject constructor(
    private val repository: SysaTraRepository,
    private val mutations: WishlistMutations,
    changes: WishlistChanges,
) : ViewModel() {

    private val _uiState = MutableStateFlow(WishlistFollowedListUiState())
    val uiState: StateFlow<WishlistFollowedListUiState> = _uiState.asStateFlow()

    /**
     * Each reload increments this and captures the new value; a result is applied only if no later
     * reload has started. Example: load A gets 1 and load B gets 2, so if A finishes after B
     * began, 1 != 2 and A's result is dropped.
     */
    private var generation = 0

    init {
        reload()
        // 팔로우 변경 알림마다 목록을 다시 불러옴.
        viewModelScope.launch { changes.follow.collect { reload() } }
    }

    /**
     * Pull-to-refresh resets the shown window, sets refreshing, clears any error and passes the
     * query so the remembered window is recomputed.
     */
    fun pullRefresh(query: String) = reload(resetWindow = true, fromPull = true, query = query)

    /**
     * 쿼리 갱신 — wishlistRememberedShown 결과로 윈도우(shown)·기억 윈도우(rememberedShown) 갱신.
     */
    fun noteQuery(query: String) {
        _uiState.update {
            val (shown, remembered) = wishlistRememberedShown(
                it.shown, it.rememberedShown, query,
            )
            it.copy(shown = shown, rememberedShown = remembered)
        }
    }

    fun onTail(reportedShown: Int, hasKeyword: Boolean) {
        // While a keyword is active, reaching the tail never grows the window.
        if (hasKeyword) return
        val state = _uiState.value
        val next = wishlistMineAdvance(state.shown, reportedShown, state.items.size, 20)
        // The state is written only when the computed window differs from the current one.
        if (next != state.shown) _uiState.update { it.copy(shown = next) }
    }

    fun reload(resetWindow: Boolean = false, fromPull: Boolean = false, query: String = "") {
        val gen = ++generation
        viewModelScope.launch {
            _uiState.update {
                // The loading flag is set only before the first finished load, so later reloads
                // keep the existing items visible. Only pull reloads set refreshing and clear the
                // error.
                it.copy(
                    loading = !it.settled,
                    refreshing = if (fromPull) true else it.refreshing,
                    errorMessage = if (fromPull) null else it.errorMessage,
                )
            }
            runCatching { repository.listFollowedWishlists() }
                .onSuccess { page ->
                    if (gen != generation) return@onSuccess
                    _uiState.update {
                        val shown = wishlistMineShown(it.shown, page.items.size, resetWindow, 20)
                        // On reset, the remembered window is recomputed from the new window with
                        // no previous value; otherwise the old one is kept.
                        val remembered =
                            if (resetWindow) wishlistRememberedShown(shown, null, query).second
                            else it.rememberedShown
                        it.copy(
                            items = page.items,
                            loading = false,
                            refreshing = false,
                            settled = true,
                            shown = shown,
                            rememberedShown = remembered,
                            errorMessage = null,
                        )
                    }
                }
                .onFailure { throwable ->
                    if (gen != generation) return@onFailure
                    _uiState.update {
                        // Errors are surfaced only for a pull or for a failing first load, and a
                        // null message becomes an empty string; background reloads keep the
                        // previous message.
                        it.copy(
                            loading = false,
                            refreshing = false,
                            settled = true,
                            errorMessage = if (fromPull || !it.settled) throwable.message.orEmpty()
                            else it.errorMessage,
                        )
                    }
                }
        }
    }

    /** 언팔로우 — 진행 중 id 로 표시하고, 성공하면 목록에서 제거. */
    fun unfollow(id: String) {
        // A repeat unfollow for an id that is still in flight is ignored.
        if (id in _uiState.value.unfollowingIds) return
        _uiState.update { it.copy(unfollowingIds = it.unfollowingIds + id) }
        viewModelScope.launch {
            runCatching { mutations.unfollow(id) }
                .onSuccess {
                    _uiState.update {
                        val items = it.items.filterNot { item -> item.id == id }
                        // The window is recomputed against the shorter list without a reset.
                        it.copy(
                            items = items,
                            shown = wishlistMineShown(it.shown, items.size, false, 20),
                            unfollowingIds = it.unfollowingIds - id,
                        )
                    }
                }
                .onFailure { throwable ->
                    _uiState.update {
                        // The id is released on failure as well, so the same item can be
                        // unfollowed again.
                        it.copy(
                            errorMessage = throwable.message.orEmpty(),
                            unfollowingIds = it.unfollowingIds - id,
                        )
                    }
                }
        }
    }

    fun clearError() = _uiState.update { it.copy(errorMessage = null) }
}
