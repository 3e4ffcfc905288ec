/*
 * Turns each snapshot of clusters, per-cluster face counts and cover overrides into a
 * PeopleClustersState. For every triple it reads cover faces from the repository's face DAO,
 * builds the state and passes it downstream.
 */
package com.sysatra.feature.people

import com.sysatra.core.database.PersonClusterEntity
import com.sysatra.core.database.PhotoFaceClusterCount

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

class ObserveClustersCollector(
    private val collector: FlowCollector<PeopleClustersState>,
    private val repository: PeopleRepository,
) : FlowCollector<Triple<List<PersonClusterEntity>, List<PhotoFaceClusterCount>, Map<String, PersonCoverOverride>>> {
    override suspend fun emit(
        value: Triple<List<PersonClusterEntity>, List<PhotoFaceClusterCount>, Map<String, PersonCoverOverride>>,
    ) {
        val (clusters, clusterCounts, overrides) = value
        val state = try {
            val coverFacesByCluster = repository.faceDao.coverFaceByCluster()
            repository.buildState(clusters, clusterCounts, coverFacesByCluster, overrides)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            peopleClustersLoadErrorState(error)
        }
        collector.emit(state)
    }
}
