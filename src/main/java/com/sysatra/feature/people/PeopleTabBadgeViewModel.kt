/*
 * Recomputes one badge flag in viewModelScope whenever the published cluster snapshot or the
 * unseen store's revision emits. It counts unseen photos for the named groups and checks whether
 * any count is unseen.
 */
package com.sysatra.feature.people

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.PersonUnseenStore
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Exposes whether any named person has unseen photos, for the People tab badge.
 */
@HiltViewModel
class PeopleTabBadgeViewModel @Inject constructor(
    private val repository: PeopleRepository,
    clustersSnapshotStore: PeopleClustersSnapshotStore,
    private val unseenStore: PersonUnseenStore,
) : ViewModel() {

    private val _hasUnseen = MutableStateFlow(false)
    val hasUnseen: StateFlow<Boolean> = _hasUnseen.asStateFlow()

    init {
        viewModelScope.launch {
            // combine emits only after both flows have emitted once; the revision value is dropped
            // and serves only as a trigger.
            clustersSnapshotStore.published
                .combine(unseenStore.revision) { state, _ -> state }
                .collect { state ->
                    val counts = runCatching {
                        repository.computeUnseenCounts(state.namedGroups)
                    }.getOrElse { emptyMap() }
                    _hasUnseen.update { PersonUnseenLogic.hasAnyUnseen(counts.values) }
                }
        }
    }
}
