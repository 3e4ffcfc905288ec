/*
 * Holds a badge flag with the store's global unseen check for the current user id, rechecked
 * whenever the unseen store's revision or the access token emits.
 */
package com.sysatra.feature.albums

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.feature.shared.SharedAlbumUnseenStore
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class AlbumsTabBadgeViewModel @Inject constructor(
    private val unseenStore: SharedAlbumUnseenStore,
    private val authTokenStore: AuthTokenStore,
) : ViewModel() {
    private val _hasUnseen = MutableStateFlow(false)
    val hasUnseen: StateFlow<Boolean> = _hasUnseen.asStateFlow()

    init {
        viewModelScope.launch {
            // Combine emits only after both flows have emitted once; the values are ignored
            // because the user id is read fresh on each emission.
            combine(unseenStore.revision, authTokenStore.accessTokenFlow) { _, _ -> }
                .collect {
                    val userId = authTokenStore.getUserId()
                    _hasUnseen.update { unseenStore.hasAnyUnseenGlobally(userId) }
                }
        }
    }
}
