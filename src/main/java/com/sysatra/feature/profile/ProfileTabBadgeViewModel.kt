/*
 * Turns two pending counts from the inbox store into one Boolean that says whether the profile tab
 * shows a dot. It recomputes the flag whenever either count changes and exposes it as shared
 * state.
 */
package com.sysatra.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.feature.shared.InboxPendingCountStore
import com.sysatra.feature.shared.ProfileTabBadgeLogic
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class ProfileTabBadgeViewModel @Inject constructor(
    inboxPendingCountStore: InboxPendingCountStore,
) : ViewModel() {
    /**
     * The starting value comes from the current counts, so new collectors see the right dot before
     * combine emits. Sharing stops five seconds after the last subscriber leaves.
     */
    val hasPending: StateFlow<Boolean> = combine(
        inboxPendingCountStore.originalPendingCount,
        inboxPendingCountStore.familyPendingJoinCount,
    ) { original, family ->
        ProfileTabBadgeLogic.showDot(original, family)
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = ProfileTabBadgeLogic.showDot(
            inboxPendingCountStore.originalPendingCount.value,
            inboxPendingCountStore.familyPendingJoinCount.value,
        ),
    )
}
