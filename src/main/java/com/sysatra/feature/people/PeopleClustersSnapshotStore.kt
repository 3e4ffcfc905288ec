/*
 * Singleton wiring the repository's cluster flow into a snapshot controller at construction and
 * exposing its debounced snapshot, so ingestion begins when the store is created.
 */
package com.sysatra.feature.people

import com.sysatra.feature.common.LibraryScanProgressStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.StateFlow

@Singleton
class PeopleClustersSnapshotStore @Inject constructor(
    repository: PeopleRepository,
    scanProgressStore: LibraryScanProgressStore,
) {
    private val controller = PeopleClustersSnapshotController(scanProgressStore)

    val published: StateFlow<PeopleClustersState> = controller.published

    init {
        controller.start(repository.observeClusters())
    }
}
