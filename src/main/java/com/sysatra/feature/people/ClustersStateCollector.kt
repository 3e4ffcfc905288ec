/*
 * Collects cluster states for a PeopleViewModel. Each emitted state has dismissed family hint
 * clusters filtered out and is written to the UI state first. Two follow-up queries then fill in
 * the unseen and hidden counts in a second update.
 */
package com.sysatra.feature.people

import com.sysatra.feature.shared.FamilySharedPersonCatalog
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ClustersStateCollector(
    private val model: PeopleViewModel,
) : FlowCollector<PeopleClustersState> {

override suspend fun emit(value: PeopleClustersState) {
    val state = value
    val catalog: FamilySharedPersonCatalog = model.familySharedCatalog
    // If reading the dismissed ids fails, the filter gets an empty set and the emit carries on.
    val dismissed = runCatching { catalog.allDismissedPersonIds() }
        .getOrElse { emptySet() }
    val filteredState = state.hidingDismissedFamilyHintClusters(dismissed)

    model._uiState.update {
        it.copy(
            clusters = filteredState,
        )
    }

    // 두 카운트 모두 read-only 세컨더리 쿼리.
    // 실패 시엔 빈 값 / 0 처리.
    val unseen = runCatching { model.repository.computeUnseenCounts(filteredState.namedGroups) }
        .getOrElse { emptyMap() }
    val hidden = runCatching { model.repository.hiddenCount() }.getOrElse { 0 }
    model._uiState.update {
        it.copy(
            unseenCounts = unseen,
            hiddenCount = hidden,
        )
    }
}
}
