package com.sysatra.feature.people

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.LocalAssetDao
import com.sysatra.core.database.PersonClusterDao
import com.sysatra.core.database.PhotoFaceDao
import com.sysatra.core.datastore.PersonUnseenStore
import com.sysatra.core.network.SysaTraRepository
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.transform

@Singleton
class PeopleRepository @Inject constructor(
    database: SysaTraDatabase,
    private val namingPipeline: PersonNamingPipeline,
    private val apiRepository: SysaTraRepository,
    private val clusterMergeService: ClusterMergeService,
    private val unseenStore: PersonUnseenStore,
    private val findMoreService: PeopleFindMoreService,
    private val mutationEpoch: PersonClusterMutationEpoch,
    private val coverStore: PersonCoverStore
) {
    private val clusterDao = database.personClusterDao()
    internal val faceDao = database.photoFaceDao()
    private val assetDao = database.localAssetDao()

    // Cover overrides and sharing changes only act as re-emission triggers here.
    fun observeClusters(): Flow<PeopleClustersState> = combine(
        clusterDao.observeVisible().catch { emit(emptyList()) },
        faceDao.observeLinkCountsByCluster(),
        coverStore.getOverrides(),
        namingPipeline.sharingChanges
    ) { clusters, linkCounts, _, _ ->
        clusters to linkCounts
    }.conflate().transform { (clusters, linkCounts) ->
        applyDuplicateAutoMerges(clusters, linkCounts)
        // The auto-merge above can move face links between clusters, so counts and covers are
        // re-read here rather than reusing the combined values.
        val refreshedLinkCounts = faceDao.countLinksByCluster()
        val refreshedCovers = faceDao.coverFaceByCluster()
        val refreshedOverrides = coverStore.snapshot()
        emit(buildState(clusters, refreshedLinkCounts, refreshedCovers, refreshedOverrides))
    }

    /**
     * Runs the same merge pass as observeClusters on a one-time snapshot.
     */
    suspend fun reconcileDuplicateClusters() {
        applyDuplicateAutoMerges(
            clusterDao.getVisible(),
            faceDao.countLinksByCluster()
        )
    }

    suspend fun refresh(): PeopleClustersState {
        return try {
            val clusters = clusterDao.getVisible()
            val linkCounts = faceDao.countLinksByCluster()
            val covers = faceDao.coverFaceByCluster()
            val overrides = coverStore.snapshot()
            buildState(clusters, linkCounts, covers, overrides)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            peopleClustersLoadErrorState(error)
        }
    }

    suspend fun bindClusters(clusterIds: List<String>, displayName: String): Boolean =
        namingPipeline.bindClusters(clusterIds, displayName)

    suspend fun bindName(
        clusterId: String,
        displayName: String,
        markAsMe: Boolean = false
    ): Boolean =
        namingPipeline.bind(clusterId, displayName, markAsMe = markAsMe)

    /**
     * Always reports true. Any failure from the DAO surfaces as an exception instead.
     */
    suspend fun ignoreCluster(clusterId: String): Boolean {
        clusterDao.hide(clusterId)
        return true
    }

    suspend fun hiddenCount(): Int = clusterDao.getHidden().size

    suspend fun unhideCluster(clusterId: String): Boolean {
        clusterDao.unhide(clusterId)
        return true
    }

    suspend fun deleteName(clusterId: String): Boolean =
        deleteName(listOf(clusterId))

    suspend fun deleteName(clusterIds: Collection<String>): Boolean {
        val changed = namingPipeline.unbind(clusterIds)
        // The epoch advances only when unbinding actually changed a cluster, so no-op deletes
        // trigger nothing.
        if (changed) {
            mutationEpoch.bump()
        }
        return changed
    }

}
