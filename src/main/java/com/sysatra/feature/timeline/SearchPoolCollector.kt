package com.sysatra.feature.timeline

import kotlinx.coroutines.flow.FlowCollector

/** Publishes the filtered search pool, adopts its cached places and rebuilds [owner]'s person index. */
internal class SearchPoolCollector(
    private val owner: TimelineSearchViewModel,
) : FlowCollector<List<TimelinePhoto>> {
    override suspend fun emit(value: List<TimelinePhoto>) {
        val filtered = TimelineRecordQuery.filterPhotos(value)
        owner.searchPool.value = filtered
        owner.photoLocalityIndex.adoptCachedPlaces(filtered)
        // The repository builds this with no input from filtered; it is rebuilt on every emission,
        // even an unchanged one.
        owner.personIndex.value = owner.repository.buildPersonSearchIndex()
    }
}
