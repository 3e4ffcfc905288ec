/*
 * Collects the combined cluster flow, sending each triple through an ObserveClustersCollector that
 * emits built states into this receiver, and suspends until that flow completes.
 */
package com.sysatra.feature.people

import com.sysatra.core.database.PersonClusterEntity
import com.sysatra.core.database.PhotoFaceClusterCount

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal suspend inline fun FlowCollector<PeopleClustersState>.observeClustersTransform(
    flow: Flow<Triple<List<PersonClusterEntity>, List<PhotoFaceClusterCount>, Map<String, PersonCoverOverride>>>,
    repository: PeopleRepository,
) {
    flow.collect(ObserveClustersCollector(this, repository))
}
