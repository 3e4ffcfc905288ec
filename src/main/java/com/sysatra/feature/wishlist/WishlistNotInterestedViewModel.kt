/*
 * Keeps a state flow of not-interested wishlist records, reloading them from the store each time
 * the store's revision flow emits. Restoring an entry asks the store to unblock it and raises the
 * shared failed flag when that does not succeed, while clearFailed lowers it again.
 */
package com.sysatra.feature.wishlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class WishlistNotInterestedViewModel @Inject constructor(
    private val store: WishlistNotInterestedStore,
) : ViewModel() {
    private val _uiState = MutableStateFlow(WishlistNotInterestedUiState())
    val uiState: StateFlow<WishlistNotInterestedUiState> = _uiState.asStateFlow()

    init {
        // Every change of the store's revision triggers a fresh load of the records.
        viewModelScope.launch { store.revision.collect { reload() } }
    }

    fun restore(wishlistId: String) {
        viewModelScope.launch {
            // A thrown exception is treated the same as a false result, so both end up setting the
            // failed flag.
            val restored = runCatching { store.unblock(wishlistId) }.getOrDefault(false)
            if (!restored) {
                _uiState.update { it.copy(failed = true) }
            }
        }
    }

    /**
     * Only the flag is reset; records and loading keep their current values.
     */
    fun clearFailed() = _uiState.update { it.copy(failed = false) }

    /**
     * A failed load keeps the previously shown records, ending loading and raising the failed flag
     * instead.
     */
    private suspend fun reload() {
        runCatching { store.records() }
            .onSuccess { records -> _uiState.update { it.copy(records = records, loading = false) } }
            .onFailure { _uiState.update { it.copy(loading = false, failed = true) } }
    }
}
